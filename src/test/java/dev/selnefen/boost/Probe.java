package dev.selnefen.boost;

import dev.selnefen.boost.hud.HudInput;
import dev.selnefen.boost.hud.HudTheme;
import dev.selnefen.boost.monitor.FrameMonitor;
import dev.selnefen.boost.tuning.FpsCap;
import dev.selnefen.boost.tuning.RenderScale;
import dev.selnefen.boost.tuning.ScreenshotMode;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/** A test-only mod beside the real one: after each tick it prints the mod's state that the
 *  tests look at, as {@code [PROBE] name=value}, whenever a value changes. */
public final class Probe implements ClientModInitializer {
    private final Map<String, String> last = new LinkedHashMap<>();

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            Map<String, Object> now = new LinkedHashMap<>();
            now.put("hooked", RenderScale.hooked);
            now.put("supported", RenderScale.supported());
            now.put("cap", FpsCap.cap + " " + FpsCap.reason);
            now.put("cps", HudInput.count(0, System.nanoTime()));
            now.put("low1", FrameMonitor.onePercentLowFps() > 0);
            now.put("level", mc.gameRenderer.lastLevelWidth + "x" + mc.gameRenderer.lastLevelHeight);
            now.put("accent", Integer.toHexString(HudTheme.ACCENT));
            now.put("screenshot", ScreenshotMode.active());
            now.put("skin", mc.player == null || mc.getConnection() == null ? "-"
                    : mc.getConnection().getPlayerInfo(mc.player.getUUID()).getSkin().body());
            now.put("clipboard", mc.keyboardHandler.getClipboard());
            now.forEach((k, v) -> {
                if (!String.valueOf(v).equals(last.put(k, String.valueOf(v)))) {
                    System.out.println("[PROBE] " + k + "=" + v);
                }
            });
        });
    }

    static boolean saw(String out, String line) {
        return out.lines().anyMatch(l -> l.equals("[PROBE] " + line));
    }
}
