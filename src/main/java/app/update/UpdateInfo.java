package app.update;

/**
 * Holds one update's version, download url, APK path and changes.
 */
public final class UpdateInfo {

	public String version;
	public String url;
	public String apkPath;
	public String changes;

}
