/*
 * Maps an integer range onto the vanilla slider's 0..1 fraction. It reads the current value
 * through getter and writes changes through setter, so the bound setting stays the source of
 * truth. Clicks and arrow keys call session.checkpoint first so the edit can be undone, and each
 * render re-reads the value before drawing the label, number and track.
 */
package dev.selnefen.boost.hud;

import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A labelled integer slider that records undo checkpoints in its edit session. */
public final class HudSlider extends AbstractSliderButton
{
    private final String name;
    private final int min, max;
    private final IntConsumer setter;
    private final Supplier<Integer> getter;
    private final HudEditSession session;

    public HudSlider(int x, int y, int w, String name, int min, int max,
            HudEditSession session, Supplier<Integer> getter, IntConsumer setter)
    {
        // The starting fraction is (value - min) / (max - min); with min 0, max 200 and value 50
        // it is 0.25.
        super(x, y, w, 30, Component.literal(name), (double) (getter.get() - min) / (max - min));
        this.name = name;
        this.min = min;
        this.max = max;
        this.session = session;
        this.getter = getter;
        this.setter = setter;
        updateMessage();
    }

    @Override
    protected void updateMessage()
    {
        if (name != null) setMessage(Component.literal(name + ": " + getter.get()));
    }

    @Override
    protected void applyValue()
    {
        // Turns the fraction back into a whole value: at 0.374 over 0..200 that is round(74.8) =
        // 75.
        setter.accept((int) Math.round(min + value * (max - min)));
        updateMessage();
    }

    // Record an undo checkpoint before a click or a left/right arrow key
    // changes the value.
    @Override
    public void onClick(MouseButtonEvent e, boolean twice)
    {
        session.checkpoint();
        super.onClick(e, twice);
    }

    @Override
    public boolean keyPressed(KeyEvent e)
    {
        // Key codes 262 and 263 are GLFW's right and left arrow keys.
        boolean arrow = e.key() == 262 || e.key() == 263;
        if (arrow) session.checkpoint();
        int before = getter.get();
        boolean used = super.keyPressed(e);
        // The slider steps one pixel, which can round back to the same whole value; an arrow
        // press then moves it one whole step.
        if (used && arrow && getter.get() == before)
        {
            // Right adds one and left subtracts one, clamped to min..max so the value cannot step
            // past either end.
            setter.accept(Math.clamp(before + (e.key() == 262 ? 1 : -1), min, max));
            updateMessage();
        }
        return used;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        // Re-syncs the fraction from getter each frame, so a change made elsewhere, such as an
        // undo, also moves the knob.
        value = (double) (getter.get() - min) / (max - min);
        var font = Minecraft.getInstance().font;
        g.text(font, name, getX() + 6, getY() + 3, 0xFFEDEBE6, false);
        String number = Integer.toString(getter.get());
        g.text(font, number, getRight() - font.width(number) - 6, getY() + 3,
                0xFFB5B2AA, false);
        int x = getX() + 6, y = getY() + 20, track = width - 12;
        g.fill(x, y, x + track, y + 3, 0xFF393833);
        g.fill(x, y, x + (int) (track * value), y + 3, HudTheme.ACCENT);
        HudTheme.box(g, x + (int) (track * value) - 3, y - 2, 6, 7,
                isFocused() ? 0xFFEDEBE6 : HudTheme.ACCENT);
    }
}
