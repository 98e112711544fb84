/*
 * Holds the animatable properties of a group transform as final references: a transform value,
 * position, fill, rotation, scale, skew and three opacities, the overall one plus a start and an
 * end value. All are set once by the nine-argument constructor and only read back through getters,
 * so an instance never changes after construction. The parameterless constructor leaves every
 * property null, and readers must allow for that. toContent() turns the model into a
 * TransformAnimation by handing it this instance, which the animation then reads from.
 */
package animation;

import android.graphics.PointF;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

import keyframe.TransformAnimation;

/**
 * Represents a transform applied to a group.
 */
public class ShapeContent  implements ContentModel {

    private final TransformValue transform;
    private final AnimatableFloatValue endOpacity;
    private final RotationValue rotation;
    private final AnimatableValue<PointF, PointF> position;
    private final AnimatableFloatValue opacity;
    private final FillValue fill;
    private final AnimatableFloatValue scale;
    private final AnimatableFloatValue skew;
    private final AnimatableFloatValue startOpacity;

    public ShapeContent(){
        // Passes null for all nine properties, so every getter of an instance built this way
        // returns null.
        this(null, null, null, null, null, null, null, null, null);
    }

    @Override
    public Content toContent(LottieDrawable lottieDrawable, LottieComposition composition, BaseLayer layer) {
        return null;
    }

    /**
     * Each call creates a new TransformAnimation over this same model; nothing is cached.
     */
    public TransformAnimation toContent() {
        return new TransformAnimation(this);
    }

    public TransformValue getTransform() {
        return transform;
    }

    public AnimatableFloatValue getEndOpacity() {
        return endOpacity;
    }

    public RotationValue getRotation() {
        return rotation;
    }

    public AnimatableValue<PointF, PointF> getPosition() {
        return position;
    }

    public AnimatableFloatValue getOpacity(){
        return opacity;
    }

    public FillValue getFill() {
        return fill;
    }

    public AnimatableFloatValue getScale() {
        return scale;
    }

    public AnimatableFloatValue getSkew() {
        return skew;
    }

    public AnimatableFloatValue getStartOpacity() {
        return startOpacity;
    }

    /**
     * Parameters are not in field order: position comes second, fill third and rotation fifth, so
     * positional callers must follow this signature, not the field list.
     */
    public ShapeContent(TransformValue transform, AnimatableValue<PointF, PointF> position, FillValue fill,
                        AnimatableFloatValue opacity, RotationValue rotation, AnimatableFloatValue startOpacity, AnimatableFloatValue endOpacity, AnimatableFloatValue scale, AnimatableFloatValue skew) {
        this.transform = transform;
        this.position = position;
        this.fill = fill;
        this.opacity = opacity;
        this.rotation = rotation;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
        this.scale = scale;
        this.skew = skew;
    }
}
