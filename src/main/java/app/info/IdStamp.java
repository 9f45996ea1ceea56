package app.info;

/**
 * Plain holder pairing an int response code with a version text; both fields are mutable.
 */
public final class IdStamp {

	public int responseCode;
	public String version;
}
