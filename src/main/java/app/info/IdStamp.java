package app.info;

/**
 * Plain holder pairing an int id with a text value; both fields are mutable.
 */
public final class IdStamp {

	public int id;
	public String text;
}
