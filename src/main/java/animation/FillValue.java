package animation;

/**
 * An animatable fill.
 */
public class FillValue {
}
