package dev.selnefen.boost.hud;

import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Slider widget - draws the value itself, ticks a checkpoint before a click or key press changes it. */
public final class HudSlider extends AbstractSliderButton {
    /**
     * Shown as the label. It may still be null while the superclass constructor runs.
     */
    private final String name;
    private final int min;
    private final int max;

    private final IntConsumer setter;
    private final Supplier<Integer> getter;
    private final HudEditSession session;

    public HudSlider(int x, int y, int width, String name, int min, int max,
                     HudEditSession session, Supplier<Integer> getter, IntConsumer setter) {
        // Height is fixed at 30, which fits the label row at +3 and the track at +20. The start
        // fraction assumes max > min, for example 25 in 0..100 gives 0.25.
        super(x, y, width, 30, Component.literal(name),
                (getter.get() - min) / (double) (max - min));
        this.name = name;
        this.min = min;
        this.max = max;
        this.session = session;
        this.getter = getter;
        this.setter = setter;
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        // The null check skips any call made before this constructor has assigned name.
        if (name != null) setMessage(Component.literal(name + ": " + getter.get()));
    }

    @Override
    protected void applyValue() {
        // Maps the fraction back onto min..max, for example min 0, max 10, value 0.47 gives
        // round(4.7) = 5.
        setter.accept((int) Math.round(min + value * (max - min)));
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The checkpoint must come before super.onClick, because super.onClick already applies the
        // new value.
        session.checkpoint(); // a click on the track snaps the value - checkpoint before it
        super.onClick(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Only these two key codes checkpoint; other keys pass straight through to the superclass.
        if (e.key() == 79 || e.key() == 80) session.checkpoint(); // checkpoint before the key edits the value
        return super.keyPressed(e);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Re-derived from the getter on every frame, so changes made elsewhere, such as an undo,
        // move the knob.
        value = (getter.get() - min) / (double) (max - min); // keep it in sync with the current value
        Font f = Minecraft.getInstance().font;
        g.text(f, name, getX() + 6, getY() + 3, 0xFFEDEBE6, false);
        String num = Integer.toString(getter.get());
        g.text(f, num, getRight() - f.width(num) - 6, getY() + 3, 0xFFB5B2AA, false);
        int tx = getX() + 6;
        int ty = getY() + 20;
        int tw = width - 12;
        g.fill(tx, ty, tx + tw, ty + 3, 0xFF393833);
        // Filled part of the track, for example tw 100 and value 0.5 gives 50 px.
        g.fill(tx, ty, tx + (int) (tw * value), ty + 3, HudTheme.ACCENT);
        // The 6 px knob starts 3 px left of the fill end, so it is centred on it.
        HudTheme.box(g, tx + (int) (tw * value) - 3, ty - 2, 6, 7, isFocused() ? 0xFFEDEBE6 : HudTheme.ACCENT);
    }
}
