// Stand-in for Minecraft 26.3's AbstractContainerScreen: the base of inventory-like screens over a menu of type T.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }
}
