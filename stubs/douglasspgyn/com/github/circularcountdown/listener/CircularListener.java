/*
 * Stand-in for the CircularCountdown library's listener (see
 * douglasspgyn.com.github.circularcountdown.CircularCountdown).
 */
package douglasspgyn.com.github.circularcountdown.listener;

public interface CircularListener {
    /** Called each time unit with the time left. */
    void onTick(int timeLeft);

    /** Called when the countdown runs out; newCycle is true when it starts again. */
    void onFinish(boolean newCycle, int cycleCount);
}
