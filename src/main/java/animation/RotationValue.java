package animation;

/**
 * An animatable rotation.
 */
public class RotationValue {
}
