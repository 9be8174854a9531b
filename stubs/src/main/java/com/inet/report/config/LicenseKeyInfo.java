// Stand-in for the engine's licence key check: the current configuration's key. No key can be
// verified here, so every key is refused.
package com.inet.report.config;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

public class LicenseKeyInfo {
    private final LicenseInfo licenseInfo;

    private LicenseKeyInfo( String key ) {
        licenseInfo = new LicenseInfo( key );
    }

    public static LicenseKeyInfo getCurrent() {
        return new LicenseKeyInfo( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LICENSEKEY ) );
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /** What a licence key allows. */
    public static class LicenseInfo {
        private final String key;

        LicenseInfo( String key ) {
            this.key = key;
        }

        /** @return false: the key's format and signature are not known here */
        public boolean isValid() {
            return false;
        }

        public boolean isTrial() {
            return false;
        }

        @Override
        public String toString() {
            return "licence key of " + key.length() + " characters";
        }
    }
}
