package keyframe;

import animation.ShapeContent;

/**
 * The running animation of a shape's transform.
 */
public class TransformAnimation {
    private final ShapeContent shape;

    /**
     * Keeps the shape it animates; getShape returns this same instance.
     */
    public TransformAnimation(ShapeContent shape) {
        this.shape = shape;
    }

    public ShapeContent getShape() {
        return shape;
    }
}
