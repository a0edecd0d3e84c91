// Stand-in for Minecraft 26.3's BossHealthOverlay: the boss bars at the top of the HUD, by boss event id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();
}
