package app.update;

/**
 * Holds one update's label, download url, checksum and summary.
 */
public final class UpdateInfo {

	public String label;
	public String url;
	public String checksum;
	public String summary;

}
