// Stand-in for org.limeprotocol.util.StringUtils of the LIME Java library.
package org.limeprotocol.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
