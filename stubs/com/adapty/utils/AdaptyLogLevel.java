/* Stand-in for the Adapty billing SDK's log levels (see com.adapty.Adapty). */
package com.adapty.utils;

/**
 * Only VERBOSE exists here; Adapty's enum has further levels.
 */
public enum AdaptyLogLevel {
    VERBOSE
}
