/*
 * Holds one editing pass over the HUD: a working copy of the saved layout and HUD flag, snapshot
 * stacks for undo and redo, the selected module, and a message for failed saves. Each mutating
 * method here calls checkpoint first, so history gets the state from before the change. apply
 * writes the working copy back to BoostConfig and saves it.
 */
package dev.selnefen.boost.hud;

import dev.selnefen.boost.config.BoostConfig;

import java.util.ArrayDeque;

import net.minecraft.client.gui.screens.Screen;

/** Edit state: a working layout with undo/redo history and the original to
 *  revert to. */
public final class HudEditSession {
    public final Screen parent;
    public HudLayout layout;
    public boolean enabled;
    public int selected;
    public String error = "";
    /**
     * Snapshot taken at construction; revert and dirty compare against it.
     */
    private final HudLayout original;
    private final boolean originalEnabled;
    private record State(HudLayout layout, boolean enabled) {}
    private final ArrayDeque<State> undo = new ArrayDeque<>();
    private final ArrayDeque<State> redo = new ArrayDeque<>();

    public HudEditSession(Screen parent) {
        this.parent = parent;
        BoostConfig cfg = BoostConfig.get();
        cfg.hudLayout.sanitize();
        original = cfg.hudLayout.copy();
        layout = original.copy();
        enabled = originalEnabled = cfg.hud;
    }

    public boolean dirty() { return enabled != originalEnabled || !layout.sameAs(original); }
    public void checkpoint() {
        // History keeps at most 32 steps and drops the oldest first. A new edit empties redo and
        // clears any save error.
        if (undo.size() == 32) undo.removeFirst();
        // Snapshots are copies, so later edits to the working layout leave history unchanged.
        undo.addLast(new State(layout.copy(), enabled));
        redo.clear();
        error = "";
    }
    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
    public void undo() {
        if (undo.isEmpty()) return;
        redo.addLast(new State(layout.copy(), enabled));
        State s = undo.removeLast();
        layout = s.layout;
        enabled = s.enabled;
    }
    public void redo() {
        if (redo.isEmpty()) return;
        undo.addLast(new State(layout.copy(), enabled));
        State s = redo.removeLast();
        layout = s.layout;
        enabled = s.enabled;
    }
    public void revert() {
        // Reverting is itself an undo step.
        checkpoint();
        layout = original.copy();
        enabled = originalEnabled;
    }
    public void toggle(int id) {
        checkpoint();
        layout.enabled[id] = !layout.enabled[id];
        // Turning a module on also turns the HUD on, within the same undo step.
        if (layout.enabled[id]) enabled = true;
    }
    public void resize(int id, float by) {
        checkpoint();
        layout.widgetScale[id] += by;
        layout.sanitize();
    }

    public boolean apply() {
        BoostConfig cfg = BoostConfig.get();
        HudLayout before = cfg.hudLayout;
        boolean beforeEnabled = cfg.hud;
        layout.sanitize();
        // The config gets a copy, so further edits in this session don't reach it until the next
        // apply.
        cfg.hudLayout = layout.copy();
        cfg.hud = enabled;
        if (cfg.trySave()) return true;
        // When saving fails, the previous layout and flag are put back, so the config in memory is
        // as it was before apply.
        cfg.hudLayout = before;
        cfg.hud = beforeEnabled;
        error = "Could not save. Your previous HUD is intact. Try Apply again.";
        return false;
    }
}
