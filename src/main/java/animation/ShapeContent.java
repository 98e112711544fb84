package animation;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;

import content.RenderContent;
import keyframe.TransformAnimation;
import layer.DrawingLayer;
import model.ContentFactory;

/**
 * Represents a transform applied to a group.
 */
public class ShapeContent  implements ContentFactory {

    private final TransformValue transform;
    private final FloatValue endOpacity;
    private final RotationValue rotation;
    private final AnimatedValue<PointF, PointF> position;
    private final FloatValue opacity;
    private final FillValue fill;
    private final FloatValue scale;
    private final FloatValue skew;
    private final FloatValue startOpacity;

    /**
     * Every value is left null, so each getter returns null on an instance built this way.
     */
    public ShapeContent(){
        this(null, null, null, null, null, null, null, null, null);
    }

    @Override
    public RenderContent createContent(LottieDrawable lottieDrawable, DrawingLayer layer) {
        return null;
    }

    /**
     * Each call returns a new TransformAnimation built from this object; nothing is cached.
     */
    public TransformAnimation toContent() {
        return new TransformAnimation(this);
    }

    public TransformValue getTransform() {
        return transform;
    }

    public FloatValue getEndOpacity() {
        return endOpacity;
    }

    public RotationValue getRotation() {
        return rotation;
    }

    public AnimatedValue<PointF, PointF> getPosition() {
        return position;
    }

    public FloatValue getOpacity(){
        return opacity;
    }

    public FillValue getFill() {
        return fill;
    }

    public FloatValue getScale() {
        return scale;
    }

    public FloatValue getSkew() {
        return skew;
    }

    public FloatValue getStartOpacity() {
        return startOpacity;
    }

    /**
     * Argument order is not field order: pass position before fill, and start opacity before end
     * opacity.
     */
    public ShapeContent(TransformValue transform, AnimatedValue<PointF, PointF> position, FillValue fill,
                        FloatValue opacity, RotationValue rotation, FloatValue startOpacity, FloatValue endOpacity, FloatValue scale, FloatValue skew) {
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
