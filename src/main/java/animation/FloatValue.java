package animation;

/**
 * An animatable number: opacity, scale or skew.
 */
public class FloatValue {
}
