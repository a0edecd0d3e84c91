package dev.selnefen.boost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/** A test-only mod beside the real one. After each tick it prints {@code [PROBE] watch=value}
 *  whenever the value of a watch changes. The watches come from the {@code probe.watch}
 *  property, separated by {@code ;}, each a class and a chain of fields or no-argument
 *  methods: {@code dev.selnefen.boost.tuning.FpsCap#cap} or
 *  {@code net.minecraft.client.Minecraft#getInstance().gameRenderer.lastLevelWidth}. */
public final class Probe implements ClientModInitializer {
    private final Map<String, String> last = new HashMap<>();

    @Override
    public void onInitializeClient() {
        String watches = System.getProperty("probe.watch", "");
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            for (String watch : watches.split(";")) {
                if (watch.isBlank()) continue;
                String value = String.valueOf(eval(watch));
                if (!value.equals(last.put(watch, value))) {
                    System.out.println("[PROBE] " + watch + "=" + value);
                }
            }
        });
    }

    private static Object eval(String watch) {
        String[] parts = watch.split("#", 2);
        try {
            Class<?> type = Class.forName(parts[0], true, Thread.currentThread().getContextClassLoader());
            Object value = null;
            for (String name : parts[1].split("\\.")) {
                Class<?> owner = value == null ? type : value.getClass();
                if (name.endsWith("()")) {
                    Method m = find(owner, name.substring(0, name.length() - 2));
                    m.setAccessible(true);
                    value = m.invoke(value);
                } else {
                    Field f = owner.getField(name);
                    value = f.get(value);
                }
                if (value == null) return null;
            }
            return value;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return e.getClass().getSimpleName();
        }
    }

    private static Method find(Class<?> owner, String name) throws NoSuchMethodException {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The property that makes the probe watch {@code watches}, for {@link GameRun}. */
    public static String watch(String... watches) {
        return "probe.watch=" + String.join(";", watches);
    }

    /** True when the probe printed {@code watch=value} during the run. */
    public static boolean saw(String out, String watch, Object value) {
        return out.lines().anyMatch(l -> l.equals("[PROBE] " + watch + "=" + value));
    }
}
