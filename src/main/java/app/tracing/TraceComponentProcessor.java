/*
 * Changes the components a Firebase ComponentRegistrar provides so that creating each named
 * component runs inside a FirebaseTrace section tagged with its name. processRegistrar walks the
 * registrar's components in order, swaps the factory of each one with a non-null name for a lambda
 * that calls runTraced, and keeps unnamed components unchanged. runTraced pushes the tag, calls
 * the original factory with the container and pops the tag.
 */
package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentProcessor implements ComponentRegistrarProcessor {

    /**
     * Wraps one component's factory call between FirebaseTrace.pushTrace and popTrace; the finally
     * block runs popTrace even when the factory throws, so the two calls stay paired.
     */
    private static Object runTraced(String tag, Component component, ComponentContainer container) {
        try {
            FirebaseTrace.pushTrace(tag);
            return component.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> list = new ArrayList<>();
        for (Component<?> component : registrar.getComponents()) {
            String tag = component.getName();
            if (tag != null) {
                // The lambda captures original rather than component, because component is
                // reassigned on the next line and Java lambdas can only capture effectively final
                // variables.
                Component original = component;
                component = original.withFactory(c -> runTraced(tag, original, c));
            }
            list.add(component);
        }
        return list;
    }
}
