// Stand-in for Minecraft 26.3's AbstractSliderButton: a widget holding a value from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Clicks and drags set the value from the mouse's place on the track; left/right arrows step it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 263 && event.key() != 262) return false;
        // One step is one pixel of the track.
        setValue(value + (event.key() == 263 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        // The track runs 4 px inside each end of the widget.
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.clamp(newValue, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }
}
