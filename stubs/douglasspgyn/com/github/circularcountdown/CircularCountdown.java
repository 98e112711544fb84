/*
 * Stand-in for the CircularCountdown library, which no registry here serves, under the names its
 * callers use: d(past, expiry, type) sets the time, e(listener) the listener, f(cycle) whether it
 * starts again, j() starts it. It shows the time left as text and counts down on the main looper.
 */
package douglasspgyn.com.github.circularcountdown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import t7.a_2;

public class CircularCountdown extends TextView {
    private static final long[] UNIT_MILLIS = {1000L, 60000L, 3600000L};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pastTime;
    private int expiryTime;
    private long unitMillis = UNIT_MILLIS[0];
    private boolean cycle;
    private int cycleCount;
    private a_2 listener;

    public CircularCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the time already past and the expiry, in seconds (type 0), minutes (1) or hours (2).
     */
    public CircularCountdown d(int pastTime, int expiryTime, int type) {
        this.pastTime = pastTime;
        this.expiryTime = expiryTime;
        this.unitMillis = UNIT_MILLIS[type];
        return this;
    }

    public CircularCountdown e(a_2 listener) {
        this.listener = listener;
        return this;
    }

    public CircularCountdown f(boolean cycle) {
        this.cycle = cycle;
        return this;
    }

    public void j() {
        handler.removeCallbacksAndMessages(null);
        setText(String.valueOf(expiryTime - pastTime));
        handler.postDelayed(this::tick, unitMillis);
    }

    private void tick() {
        pastTime++;
        int timeLeft = expiryTime - pastTime;
        setText(String.valueOf(timeLeft));
        if (timeLeft > 0) {
            if (listener != null) {
                listener.b(timeLeft);
            }
            handler.postDelayed(this::tick, unitMillis);
            return;
        }
        if (cycle) {
            pastTime = 0;
            cycleCount++;
            handler.postDelayed(this::tick, unitMillis);
        }
        if (listener != null) {
            listener.a(cycle, cycleCount);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
