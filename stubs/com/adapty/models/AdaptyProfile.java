/* Stand-in for the Adapty billing SDK's user profile (see com.adapty.Adapty). */
package com.adapty.models;

import java.util.Map;

public final class AdaptyProfile {
    private final Map<String, AccessLevel> accessLevels;

    public AdaptyProfile(Map<String, AccessLevel> accessLevels) {
        this.accessLevels = accessLevels;
    }

    public Map<String, AccessLevel> getAccessLevels() {
        return accessLevels;
    }

    public static final class AccessLevel {
        private final boolean active;

        public AccessLevel(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }
}
