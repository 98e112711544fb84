/*
 * Stand-in for the CircularCountdown library, which no registry here serves, with the members its
 * callers use: create(past, expiry, 0) sets the time in seconds, listener(..) the listener,
 * loop(false) keeps it from starting again, start() starts it. It shows the time left as text and
 * counts down each second on the main looper.
 */
package douglasspgyn.com.github.circularcountdown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import douglasspgyn.com.github.circularcountdown.listener.CircularListener;

public class CircularCountdown extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pastTime;
    private int expiryTime;
    private CircularListener listener;

    public CircularCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the time already past and the expiry, in seconds.
     */
    public CircularCountdown create(int pastTime, int expiryTime, int type) {
        this.pastTime = pastTime;
        this.expiryTime = expiryTime;
        return this;
    }

    public CircularCountdown listener(CircularListener listener) {
        this.listener = listener;
        return this;
    }

    public CircularCountdown loop(boolean loop) {
        return this;
    }

    public void start() {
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
                listener.onTick(timeLeft);
            }
            handler.postDelayed(this::tick, 1000L);
            return;
        }
        if (listener != null) {
            listener.onFinish(false, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
