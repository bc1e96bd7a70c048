// Stand-in for the DCloud uni mini-program SDK (io.dcloud.feature.sdk), written from the app's calls
// (BLApp): the runtime's settings.
package io.dcloud.feature.sdk;

public class DCSDKInitConfig {
    public final boolean capsule;

    private DCSDKInitConfig(boolean capsule) {
        this.capsule = capsule;
    }

    public static class Builder {
        private boolean capsule = true;

        public Builder setCapsule(boolean capsule) {
            this.capsule = capsule;
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig(capsule);
        }
    }
}
