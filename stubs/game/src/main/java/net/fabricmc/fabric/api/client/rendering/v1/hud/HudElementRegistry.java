// Stand-in for Fabric API's HudElementRegistry: mod HUD layers, drawn after the game's HUD in the order added.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> LAST = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        if (LAST.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " already added");
    }

    /** Called by the game's HUD after its own layers. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement element : LAST.values()) element.render(graphics, deltaTracker);
    }
}
