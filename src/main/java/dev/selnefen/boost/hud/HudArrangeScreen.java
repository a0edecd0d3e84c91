/*
 * Lets the player arrange HUD widgets on a live preview of the working layout held by a
 * HudEditSession. A press hit-tests widget rectangles from PerfHud. Drags and arrow nudges then go
 * through place, which turns a top-left pixel position into the fractional x and y stored in the
 * layout, optionally snapping to other widgets, the screen centre or a grid. Each edit calls
 * session.checkpoint first so it can be undone, and the whole screen is redrawn from the session
 * every frame. Back and Esc return to HudEditorScreen with the same session; Done saves it and
 * returns to the session's parent.
 */
package dev.selnefen.boost.hud;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Direct manipulation: drag widgets, scroll to resize, arrows nudge, H hides
 *  the controls. */
public final class HudArrangeScreen extends Screen {
    /**
     * Shared with HudEditorScreen, which gets this same session on Back or Esc, so unsaved edits
     * survive switching screens.
     */
    private final HudEditSession session;
    /**
     * Index of the module being dragged, or -1 when no drag is in progress; PerfHud.draw and the
     * render pass both read it.
     */
    private int dragging = -1;
    /**
     * Offset from the widget's top-left corner to the cursor at the press, so the widget keeps its
     * grip point instead of jumping under the cursor.
     */
    private double dx;
    private double dy;
    /**
     * Whether the button dock and hint are shown; H flips it, and init reapplies it to rebuilt
     * widgets.
     */
    private boolean controls = true;
    /**
     * Pixel column and row of the active snap guide, or -1 for none; place sets them and a release
     * clears them.
     */
    private int guideX = -1;
    private int guideY = -1;
    private HudButton undo;
    private HudButton redo;

    public HudArrangeScreen(HudEditSession session) {
        super(Component.literal("Arrange Glint HUD"));
        this.session = session;
    }

    public HudEditSession session() {
        return session;
    }

    @Override
    protected void init() {
        // Three buttons per row with 4-pixel gaps, each at most 100 wide; at width 320, w is
        // min(100, 288 / 3) = 96 and left is 160 - 148 = 12.
        int w = Math.min(100, (width - 32) / 3);
        int left = width / 2 - (3 * w + 8) / 2;
        int y = height - 49;
        add(left, y, w, "Back to Hub", () -> minecraft.gui.setScreen(new HudEditorScreen(session)));
        undo = add(left + w + 4, y, w, "Undo", () -> { session.undo(); PerfHud.invalidate(); });
        redo = add(left + 2 * (w + 4), y, w, "Redo", () -> { session.redo(); PerfHud.invalidate(); });
        addRenderableWidget(new HudButton(left, y + 24, w, 20, () -> session.layout.snap ? "Snap: ON" : "Snap: OFF", null,
                () -> false, false, () -> { session.checkpoint(); session.layout.snap = !session.layout.snap; }));
        add(left + w + 4, y + 24, w, "Reset position", () -> {
            session.checkpoint();
            // Zero on both axes is the low end of the fraction range that place writes.
            session.layout.x[session.selected] = session.layout.y[session.selected] = 0;
        });
        addRenderableWidget(new HudButton(left + 2 * (w + 4), y + 24, w, 20, () -> "Done", null, () -> false, true, () -> {
            // On a failed save the screen stays open and the session's error is drawn at the top.
            if (session.apply()) {
                HudTheme.sync(BoostConfig.get().hudLayout);
                minecraft.gui.setScreen(session.parent);
            }
        }));
        // init runs again after a resize, so the hidden state chosen with H has to be reapplied to
        // the new widgets.
        for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) widget.visible = controls;
    }

    private HudButton add(int x, int y, int w, String label, Runnable action) {
        return addRenderableWidget(new HudButton(x, y, w, 20, () -> label, null, () -> false, false, action));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) {
        // Opaque when no world is loaded, translucent over the running game otherwise.
        if (minecraft.level == null) g.fill(0, 0, width, height, 0xFF0C0C0B);
        else g.fill(0, 0, width, height, 0x280C0C0B);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Syncs the theme to the unsaved working layout every frame so the preview reflects it;
        // Done syncs back to the saved config layout.
        HudTheme.sync(session.layout);
        // Shades the zones that PerfHud reserves when overlap avoidance is on; each zone is x, y,
        // width, height.
        if (session.layout.avoidOverlap) for (int[] z : HudPlacer.reserved(width, height)) {
            g.fill(z[0], z[1], z[0] + z[2], z[1] + z[3], 0x18FFFFFF);
            g.outline(z[0], z[1], z[2], z[3], 0x30FFFFFF);
        }
        PerfHud.draw(g, session.layout, true, session.selected, dragging);
        if (dragging >= 0 && session.layout.guides) {
            // Centre lines show for the whole drag; snapped guides show only when place found one.
            g.fill(width / 2, 0, width / 2 + 1, height, 0x307F7C74);
            g.fill(0, height / 2, width, height / 2 + 1, 0x307F7C74);
            if (guideX >= 0) g.fill(guideX, 0, guideX + 1, height, HudTheme.alpha(HudTheme.ACCENT, 80));
            if (guideY >= 0) g.fill(0, guideY, width, guideY + 1, HudTheme.alpha(HudTheme.ACCENT, 80));
        }
        undo.active = session.canUndo();
        redo.active = session.canRedo();
        // The dock, hint and buttons are hidden while dragging so they don't cover the drop area;
        // the super call draws the widgets.
        if (controls && dragging < 0) {
            int dockW = Math.min(326, width - 20);
            HudTheme.box(g, (width - dockW) / 2, height - 67, dockW, 65, 0xEE131312);
            String hint = width < 400 ? "Drag \u00b7 Scroll size \u00b7 H hide \u00b7 Esc back"
                    : "Drag to move \u00b7 Snaps to other widgets \u00b7 Scroll to resize \u00b7 H hides this";
            if (minecraft.player == null) hint = "Sample layout \u00b7 Drag widgets \u00b7 H hide \u00b7 Esc back";
            // Later assignments win, so an empty layout outranks a disabled HUD, which outranks
            // the no-player and width-based hints.
            if (session.layout.countEnabled() == 0) hint = "No modules enabled \u00b7 Turn some on in the Hub";
            else if (!session.enabled) hint = "HUD is OFF \u00b7 Preview only \u00b7 Turn it on in the Hub";
            g.centeredText(font, Component.literal(hint), width / 2, height - 62, 0xFFB5B2AA);
            super.extractRenderState(g, mouseX, mouseY, delta);
        }
        if (!session.error.isEmpty())
            g.centeredText(font, Component.literal(font.plainSubstrByWidth(session.error, width - 16)), width / 2, 8, 0xFFD9B26A);
    }

    /**
     * Returns the module under the point, or -1. Ids are checked from last to first, so where
     * rectangles overlap the highest id wins; edges count as inside, and null rectangles are
     * skipped.
     */
    private int hit(double x, double y) {
        int[][] rects = PerfHud.rects(session.layout, width, height, -1);
        for (int id = HudModule.COUNT - 1; id >= 0; id--) {
            int[] r = rects[id];
            if (r != null && x >= r[0] && y >= r[1] && x <= r[0] + r[2] && y <= r[1] + r[3]) return id;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        // Buttons get the click first only while they are visible; only the left button starts a
        // drag.
        if (controls && super.mouseClicked(e, twice)) return true;
        if (e.button() != 0) return false;
        int id = hit(e.x(), e.y());
        if (id < 0) return false;
        dragging = session.selected = id;
        // One checkpoint per press makes the whole drag a single undo step.
        session.checkpoint();
        // Clearing focus lets arrow nudges reach the selected widget, because keyPressed only
        // nudges when nothing is focused.
        setFocused(null);
        int[] r = PerfHud.rects(session.layout, width, height, -1)[id];
        dx = e.x() - r[0];
        dy = e.y() - r[1];
        // Rewrites the position from the widget's current pixel rectangle without snapping, which
        // also clears any stale guides.
        place(id, r[0], r[1], false);
        return true;
    }

    /**
     * Stores a top-left pixel position as a fraction of the free space, (x - 4) / availableX. For
     * example, width 320 and a widget 100 wide give availableX 212, so x = 110 stores 0.5.
     */
    private void place(int id, double x, double y, boolean snap) {
        HudLayout l = session.layout;
        float s = PerfHud.effectiveScale(l, id, width, height);
        double ww = PerfHud.widgetWidth(l, id) * s, hh = PerfHud.widgetHeight(l, id) * s;
        // Floored at 1 so a widget larger than the screen never divides by zero or by a negative.
        double availableX = Math.max(1.0, width - ww - 8.0), availableY = Math.max(1.0, height - hh - 8.0);
        guideX = guideY = -1;
        if (snap) {
            int grid = l.snapDistance;
            boolean sx = false, sy = false;
            int[][] rects = PerfHud.rects(l, width, height, -1);
            // snapDistance is both the threshold and the grid spacing. Starting one past it means
            // only candidates closer than snapDistance + 1 can win, and on each axis the closest
            // candidate across all other widgets wins.
            double bestX = grid + 1, bestY = grid + 1;
            // Every candidate is measured from the cursor's spot, not from an earlier snap.
            double px = x, py = y;
            for (int o = 0; o < rects.length; o++) {
                int[] r = rects[o];
                if (r == null || o == id) continue;
                // Horizontal candidates: left edges aligned, right edges aligned, 2 pixels right
                // of the other widget, 2 pixels left of it, and centres aligned; gx holds the
                // matching guide column.
                double[] xs = {r[0], r[0] + r[2] - ww, r[0] + r[2] + 2, r[0] - ww - 2, r[0] + r[2] / 2.0 - ww / 2};
                int[] gx = {r[0], r[0] + r[2], r[0] + r[2] + 2, r[0] - 2, r[0] + r[2] / 2};
                for (int i = 0; i < xs.length; i++) if (Math.abs(px - xs[i]) < bestX) { bestX = Math.abs(px - xs[i]); x = xs[i]; guideX = gx[i]; sx = true; }
                // Vertical candidates have no centre alignment: tops, bottoms, 2 pixels below and
                // 2 pixels above.
                double[] ys = {r[1], r[1] + r[3] - hh, r[1] + r[3] + 2, r[1] - hh - 2};
                int[] gy = {r[1], r[1] + r[3], r[1] + r[3] + 2, r[1] - 2};
                for (int i = 0; i < ys.length; i++) if (Math.abs(py - ys[i]) < bestY) { bestY = Math.abs(py - ys[i]); y = ys[i]; guideY = gy[i]; sy = true; }
            }
            double cx = (width - ww) / 2, cy = (height - hh) / 2;
            // The screen centre is tried only on an axis that found no widget to snap to.
            if (!sx && Math.abs(x - cx) <= grid) { x = cx; guideX = width / 2; sx = true; }
            if (!sy && Math.abs(y - cy) <= grid) { y = cy; guideY = height / 2; sy = true; }
            // Rounds to the grid, offset by the 4-pixel margin; with grid 8, x = 23 gives round(19
            // / 8) = 2, so x becomes 20.
            if (!sx) x = Math.round((x - 4.0) / grid) * grid + 4L;
            if (!sy) y = Math.round((y - 4.0) / grid) * grid + 4L;
        }
        l.x[id] = (float) ((x - 4.0) / availableX);
        l.y[id] = (float) ((y - 4.0) / availableY);
        // Runs after every write, as resize does, so drags, nudges and presses all leave the
        // layout normalized the same way.
        l.sanitize();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dragX, double dragY) {
        if (dragging < 0) return super.mouseDragged(e, dragX, dragY);
        // Subtracting the grab offset turns the cursor position into the widget's top-left;
        // holding Alt suspends snapping for this step.
        place(dragging, e.x() - dx, e.y() - dy, session.layout.snap && !e.hasAltDown());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (dragging >= 0) {
            dragging = -1;
            guideX = guideY = -1;
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        if (sy == 0) return false;
        int id = hit(x, y);
        // Scrolls over the dock are ignored while it is shown, so scrolling above the buttons does
        // not resize a widget behind them.
        if (id < 0 || controls && y >= height - 67) return false;
        session.selected = id;
        // Each notch changes the scale by 0.05 and is its own undo step, since resize checkpoints.
        session.resize(id, sy > 0 ? 0.05f : -0.05f);
        PerfHud.invalidate();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // The HUD toggle key flips the session's flag, not the saved config, and can be undone.
        if (SelneFenBoost.isHudToggle(e)) {
            session.checkpoint();
            session.enabled = !session.enabled;
            return true;
        }
        if (e.key() == 72) { // GLFW_KEY_H
            controls = !controls;
            for (GuiEventListener child : children()) if (child instanceof AbstractWidget w) w.visible = controls;
            return true;
        }
        // With Ctrl held, key 90 undoes, or redoes when Shift is also held; key 89 also redoes.
        if (e.hasControlDown() && e.key() == 90) {
            if (e.hasShiftDown()) session.redo();
            else session.undo();
            PerfHud.invalidate();
            return true;
        }
        if (e.hasControlDown() && e.key() == 89) {
            session.redo();
            PerfHud.invalidate();
            return true;
        }
        int id = session.selected;
        // Nudging happens only when nothing is focused, so arrow keys still reach a focused
        // button, and only for an enabled selected module.
        if (getFocused() == null && session.layout.enabled[id]) {
            // Shift moves 10 pixels instead of 1; each press is its own undo step.
            int step = e.hasShiftDown() ? 10 : 1;
            int x = 0, y = 0;
            if (e.key() == 263) x = -step;
            else if (e.key() == 262) x = step;
            else if (e.key() == 265) y = -step;
            else if (e.key() == 264) y = step;
            if (x != 0 || y != 0) {
                session.checkpoint();
                int[] r = PerfHud.rects(session.layout, width, height, id)[id];
                // When PerfHud gives no rectangle the key is still consumed but nothing moves.
                if (r != null) place(id, r[0] + x, r[1] + y, false);
                return true;
            }
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Esc returns to the hub with the same session instead of closing, so edits are neither
        // lost nor saved.
        minecraft.gui.setScreen(new HudEditorScreen(session));
    }
}
