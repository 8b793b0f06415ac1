package kk.security;

/**
 * One entry of an app list: the app's label, class and package name, whether it is locked and
 * whether it is a system app. An entry with a header is a header row, not an app. Label, class and
 * package name start as empty strings, header starts null, and both flags start false.
 */
public class SecurityInfo {
	private boolean locked;
	private boolean systemApp;
	private String header;
	private String label = "";
	private String className = "";
	private String packageName = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public String getHeader() {
		return header;
	}

}
