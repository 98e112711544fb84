/*
 * Stand-in for the CircularCountdown library's listener, under the name its callers use (see
 * douglasspgyn.com.github.circularcountdown.CircularCountdown).
 */
package t7;

public interface a_2 {
    /** Called each time unit with the time left. */
    void b(int timeLeft);

    /** Called when the countdown runs out; newCycle is true when it starts again. */
    void a(boolean newCycle, int cycleCount);
}
