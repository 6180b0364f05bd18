/*
 * Builds a ComponentRuntime from one registrar of three components with TracingComponentRegistrar
 * as processor, then gets each. Factories record the trace sections open while they run via
 * Robolectric's ShadowTrace. This shows a named component's factory wrapped in a section named
 * after it, an unnamed one in none, and a throwing one still closing its section.
 */
package component.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {
    @Test
    public void namedFactoriesRunInsideTheirTraceSectionAndUnnamedOnesInNone() {
        List<String> sections = new ArrayList<>();
        ComponentRegistrar registrar = () -> Arrays.asList(
            Component.builder(String.class).name("ticket-names").factory(container -> {
                sections.add(ShadowTrace.getCurrentSections().toString());
                return "named";
            }).build(),
            Component.builder(Integer.class).factory(container -> {
                sections.add(ShadowTrace.getCurrentSections().toString());
                return 1;
            }).build(),
            Component.builder(Long.class).name("broken").factory(container -> {
                throw new IllegalStateException("factory failed");
            }).build());
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
            .addComponentRegistrar(registrar)
            .setProcessor(new TracingComponentRegistrar())
            .build();

        assertEquals("named", runtime.get(String.class));
        assertEquals(Integer.valueOf(1), runtime.get(Integer.class));
        // The named component ran inside [ticket-names]; the unnamed one ran with no open section.
        assertEquals(Arrays.asList("[ticket-names]", "[]"), sections);
        assertThrows(IllegalStateException.class, () -> runtime.get(Long.class));
        // No section stays open after the exception, and broken is among the finished ones, so the
        // section ends even when the factory throws.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertTrue(ShadowTrace.getPreviousSections().contains("broken"));
    }
}
