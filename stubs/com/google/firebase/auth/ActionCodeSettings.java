/*
 * Stand-in for Firebase Auth's ActionCodeSettings, which no registry serves. The stand-in's
 * mail carries only the continue url; the other settings are not used.
 */
package com.google.firebase.auth;

public class ActionCodeSettings {
    final String url;

    private ActionCodeSettings(String url) {
        this.url = url;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String url = "";

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            return this;
        }

        public Builder setHandleCodeInApp(boolean inApp) {
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings(url);
        }
    }
}
