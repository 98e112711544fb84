/*
 * Helpers that tell whether the Play Store installer put the app on the device, give the current
 * Unix time in seconds, and build the SHA-256 request token that API calls send next to a time or
 * date value.
 */
package app.feed;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppInstallUtils {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private AppInstallUtils() {
    }

    public static boolean isInstalledFromPlayStore(Context context) {
        return PLAY_STORE_PACKAGE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    public static int currentTimeSeconds() {
        // Dividing milliseconds by 1000 before the cast gives whole seconds; the int holds them
        // only up to 2^31 - 1 seconds after the epoch.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * The request token: SHA-256 (hex) of "packageName:value", so it holds only for the time (or
     * date) that is sent with it.
     */
    public static String buildTokenHash(Context context, int value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, with a leading zero where needed, so
                // the token is always 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
