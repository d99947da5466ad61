package trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceComponentRegistrarTest {
    @Test
    public void namedComponentsAreCreatedInsideTheirTraceSectionOthersUnchanged() {
        List<String> seen = new ArrayList<>();
        ComponentRegistrar registrar = () -> Arrays.asList(
                Component.builder(String.class).name("fire-named").factory(c -> {
                    seen.add("named " + ShadowTrace.getCurrentSections());
                    return "named";
                }).build(),
                Component.builder(Integer.class).factory(c -> {
                    seen.add("unnamed " + ShadowTrace.getCurrentSections());
                    return 7;
                }).build());
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run).addComponentRegistrar(registrar)
                .setProcessor(new TraceComponentRegistrar()).build();

        assertEquals("named", runtime.get(String.class));
        assertEquals(Integer.valueOf(7), runtime.get(Integer.class));
        assertEquals(Arrays.asList("named [fire-named]", "unnamed []"), seen);
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertTrue(ShadowTrace.getPreviousSections().contains("fire-named"));
    }
}
