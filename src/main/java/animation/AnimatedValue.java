package animation;

/**
 * A value animated from keyframes of type K to values of type A.
 */
public interface AnimatedValue<K, A> {
}
