// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity;

/** Stand-in for the platform's app metadata (not the platform's code). */
public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** An app's information: here its id is the app number given. */
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static final class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
