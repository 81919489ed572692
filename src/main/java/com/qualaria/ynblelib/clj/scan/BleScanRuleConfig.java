/*
 * Scan rules filled in through Builder. build() hands back the one instance Builder fills, and
 * BleManager reads it at each scan start for its filters and timeout.
 */
package com.qualaria.ynblelib.clj.scan;

import java.util.UUID;

/**
 * Which devices a scan reports, and how long it runs.
 */
public class BleScanRuleConfig {
    /**
     * Null or empty means no service filter: one filter carries only the address.
     */
    private UUID[] serviceUuids;
    private String deviceMac;
    /**
     * Ten seconds unless setScanTimeOut changes it.
     */
    private long scanTimeOut = 10000;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    /**
     * Milliseconds; zero or less scans until cancelScan.
     */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        /**
         * build() returns this same object, so a setter called after build also changes the config
         * already handed out.
         */
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        /**
         * Only devices that advertise one of these services.
         */
        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        /**
         * Only the device with this address.
         */
        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
