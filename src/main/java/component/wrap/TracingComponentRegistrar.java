/*
 * Rewrites a registrar's component list so that each named component is created inside a trace
 * section labelled with its name. Unnamed components pass through unchanged, and the returned list
 * keeps the registrar's order.
 */
package component.wrap;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * The finally block ends the trace section even when the factory throws, so each begin call
     * stays paired with an end call.
     */
    private static Object createWithTrace(String componentName, Component component, ComponentContainer container) {
        try {
            Trace.begin(componentName);
            return component.getFactory().create(container);
        } finally {
            Trace.end();
        }
    }

    @Override
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        List<Component<?>> components = new ArrayList<>();

        for (Component<?> component : componentRegistrar.getComponents()) {
            String componentName = component.getName();
            if (componentName != null) {
                // Named components get a factory that runs inside a trace section.
                Component traced = component;
                component = traced.withFactory(
                        c -> createWithTrace(componentName, traced, c)
                );
            }
            components.add(component);
        }

        return components;
    }
}
