package kk.new_services;

/**
 * Receives the package names that DetectorService finds in the foreground.
 */
public interface ForegroundListener {
    /**
     * Called on DetectorService's monitor thread once per poll, with the same name again while
     * the same app stays in the foreground.
     */
    void onForegroundPackage(String packageName);
}
