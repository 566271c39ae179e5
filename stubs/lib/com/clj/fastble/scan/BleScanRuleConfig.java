// Small stand-in replacement for the FastBle library (com.clj.fastble), written for this app.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    // The autoConnect wish is kept only; connections are made directly (autoConnect false).
    private boolean autoConnect = false;
    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        /** Milliseconds after which a scan stops; 0 or less scans until cancelScan(). */
        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
