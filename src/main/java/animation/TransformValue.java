package animation;

/**
 * The animatable transform of a shape group.
 */
public class TransformValue {
}
