/*
 * Stand-in for the CircularCountdown library, which no registry here serves, under the names its
 * callers use: d(past, expiry, 0) sets the time in seconds, e(listener) the listener, f(false) keeps
 * it from starting again, j() starts it. It shows the time left as text and counts down each second
 * on the main looper.
 */
package douglasspgyn.com.github.circularcountdown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import t7.a_2;

public class CircularCountdown extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pastTime;
    private int expiryTime;
    private a_2 listener;

    public CircularCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the time already past and the expiry, in seconds.
     */
    public CircularCountdown d(int pastTime, int expiryTime, int type) {
        this.pastTime = pastTime;
        this.expiryTime = expiryTime;
        return this;
    }

    public CircularCountdown e(a_2 listener) {
        this.listener = listener;
        return this;
    }

    public CircularCountdown f(boolean cycle) {
        return this;
    }

    public void j() {
        handler.removeCallbacksAndMessages(null);
        setText(String.valueOf(expiryTime - pastTime));
        handler.postDelayed(this::tick, 1000L);
    }

    private void tick() {
        pastTime++;
        int timeLeft = expiryTime - pastTime;
        setText(String.valueOf(timeLeft));
        if (timeLeft > 0) {
            if (listener != null) {
                listener.b(timeLeft);
            }
            handler.postDelayed(this::tick, 1000L);
            return;
        }
        if (listener != null) {
            listener.a(false, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
