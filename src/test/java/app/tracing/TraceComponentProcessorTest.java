/*
 * Runs under Robolectric so that ShadowTrace records the open trace sections. It passes a named
 * component, a named failing one and an unnamed instance component through processRegistrar, then
 * calls the wrapped factories. Each named factory must see a section carrying its own name. The
 * failing factory's exception must pass through, with its section still closed afterwards. The
 * unnamed component must come back as the very same object.
 */
package app.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.components.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceComponentProcessorTest {

    @Test
    public void namedFactoriesRunInsideATraceSectionThatAlwaysCloses() {
        List<String> seen = new ArrayList<>();
        Component<String> named = Component.builder(String.class).name("words")
                .factory(c -> {
                    // Records the sections open while this factory runs, which the assertion below
                    // expects to be just the component's name.
                    seen.addAll(ShadowTrace.getCurrentSections());
                    return "made";
                }).build();
        Component<Integer> failing = Component.builder(Integer.class).name("broken")
                .factory(c -> {
                    seen.addAll(ShadowTrace.getCurrentSections());
                    throw new IllegalStateException("factory failed");
                }).build();
        Component<Long> unnamed = Component.of(7L, Long.class);

        List<Component<?>> processed = new TraceComponentProcessor()
                .processRegistrar(() -> Arrays.asList(named, failing, unnamed));

        // create(null) works because neither factory reads its container.
        assertEquals("made", processed.get(0).getFactory().create(null));
        try {
            processed.get(1).getFactory().create(null);
            fail("the factory's exception is passed on");
        } catch (IllegalStateException expected) {
        }
        // The list in this order shows that each factory saw only its own section, with none left
        // over from the other.
        assertEquals(Arrays.asList("words", "broken"), seen);
        // No section is left open, even though one factory threw.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        // The unnamed component is returned as it is, not wrapped.
        assertSame(unnamed, processed.get(2));
    }
}
