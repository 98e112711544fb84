/*
 * Checks that each toContent call on a ShapeContent returns a new TransformAnimation, and that
 * every one of them points back to that same shape.
 */
package animation;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import keyframe.TransformAnimation;

import org.junit.Test;

public class ShapeContentTest {

    @Test
    public void toContentMakesANewAnimationOfThisShapeEachCall() {
        ShapeContent shape = new ShapeContent();
        TransformAnimation first = shape.toContent();
        TransformAnimation second = shape.toContent();
        // Identity, not equality, is checked, so two calls must never return the same object.
        assertNotSame(first, second);
        assertSame(shape, first.getShape());
        assertSame(shape, second.getShape());
    }
}
