// Stand-in for Fabric API's Screens: the live widget list of a screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.liveWidgets();
    }
}
