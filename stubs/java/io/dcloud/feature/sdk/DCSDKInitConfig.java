// Stand-in for the DCloud uni mini-program SDK (io.dcloud.feature.sdk), written from the app's calls
// (BLApp): the runtime's settings, which no host here reads.
package io.dcloud.feature.sdk;

public class DCSDKInitConfig {

    public static class Builder {
        public Builder setCapsule(boolean capsule) {
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig();
        }
    }
}
