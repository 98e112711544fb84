package common;

import android.content.Context;

import app.feed.AppInstallUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Today as yyyyMMdd, e.g. 20261213.
     */
    public static int getCurrentDateInt() {
        // Locale.US keeps ASCII digits so parseInt succeeds; the date follows the device's default
        // time zone.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /**
     * The key that binds a request to its date.
     */
    public static String getRequestKey(Context context, int dateInt) {
        return AppInstallUtils.buildTokenHash(context, dateInt);
    }
}
