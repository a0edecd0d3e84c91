package dev.selnefen.boost.skin;

import dev.selnefen.boost.hud.HudButton;
import dev.selnefen.boost.hud.HudTheme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;

/** The skin & cape editor: a model preview on the left, the controls on the right.
 *  "Done" goes back to the parent screen. */
public final class SkinScreen extends Screen {
    private final Screen parent;
    private String message = "";
    private boolean messageIsProblem;
    /**
     * Set on the client thread and cleared on the worker, hence volatile. While it is set, further
     * picks are ignored.
     */
    private volatile boolean picking;

    private int panelX;
    private int panelW;
    private int controlsX;
    private int controlsW;

    public SkinScreen(Screen parent) {
        super(Component.literal("Skin & Cape"));
        this.parent = parent;
    }

    /** The player's live skin; with no player, the profile default with our custom skin on top
     *  when one is active. */
    private PlayerSkin preview() {
        PlayerSkin base = minecraft.player != null
                ? minecraft.player.getSkin() : DefaultPlayerSkin.get(minecraft.getUser().getProfileId());
        // The custom skin is overlaid only without a player; with a player, the live skin is
        // shown.
        return minecraft.player == null && CustomSkin.active() ? CustomSkin.apply(base) : base;
    }

    @Override
    protected void init() {
        // Layout example at width 400: panelW 376, panelX 12, modelW 150, controlsX 180, controlsW
        // 196.
        panelW = Math.min(520, width - 24);
        panelX = (width - panelW) / 2;
        int top = 48;
        int bottom = height - 8;
        int modelW = Math.min(150, panelW * 2 / 5);
        // Model height is kept between 80 and 220, whatever the screen height.
        int modelH = Math.max(80, Math.min(bottom - top - 42, 220));
        controlsX = panelX + modelW + 18;
        controlsW = panelX + panelW - 12 - controlsX;

        var viewer = new PlayerSkinWidget(modelW, modelH, minecraft.getEntityModels(), this::preview);
        addRenderableWidget(viewer).setPosition(panelX + 10, top + 6);

        // Two side-by-side buttons with a 3 px gap, for example (196 - 3) / 2 = 96 each.
        int half = (controlsW - 3) / 2;
        int y = top + 22;
        addRenderableWidget(new HudButton(controlsX, y, half, 20, () -> "Upload skin", null,
                () -> false, true, () -> pick(true))
                .tip("Choose a PNG skin from your PC"));
        addRenderableWidget(new HudButton(controlsX + half + 3, y, half, 20, () -> "Remove", null,
                () -> false, false, () -> show(SkinFiles.remove(minecraft, true), "Skin removed.")));

        y += 23;
        addRenderableWidget(new HudButton(controlsX, y, half, 20, () -> "Classic arms", null,
                () -> !SkinFiles.slim(), false, () -> show(SkinFiles.setSlim(minecraft, false), "")));
        addRenderableWidget(new HudButton(controlsX + half + 3, y, half, 20, () -> "Slim arms", null,
                SkinFiles::slim, false, () -> show(SkinFiles.setSlim(minecraft, true), "")));

        y += 40;
        addRenderableWidget(new HudButton(controlsX, y, half, 20, () -> "Upload cape", null,
                () -> false, true, () -> pick(false))
                .tip("Choose a PNG cape from your PC"));
        addRenderableWidget(new HudButton(controlsX + half + 3, y, half, 20, () -> "Remove", null,
                () -> false, false, () -> show(SkinFiles.remove(minecraft, false), "Cape removed.")));

        addRenderableWidget(new HudButton(panelX + panelW - 64, 14, 64, 22, () -> "Done", null,
                () -> false, false, this::onClose));
    }

    private void show(String error, String success) {
        // A null error means success, so the success text is shown; an empty success text clears
        // the message.
        messageIsProblem = error != null;
        message = error != null ? error : success;
    }

    /** Runs the file picking on a worker thread so the client keeps ticking. There is no native
     *  file picker on this version, so it always ends in the drag-and-drop hint. */
    private void pick(boolean skin) {
        if (picking) {
            return;
        }
        picking = true;
        // Worker thread; any UI change is handed back through minecraft.execute.
        Thread dialog = new Thread(() -> {
            String chosen;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(1);
                patterns.put(stack.UTF8("*.png")).flip();
                chosen = null; // no native dialog on this version
                if (patterns != null) throw new UnsupportedOperationException("no native file picker on 26.3");
            } catch (Throwable t) {
                chosen = null;
                // say so instead of failing silently
                String why = "Couldn't open the file picker. Drag a PNG onto this window instead.";
                // show mutates fields that rendering reads, so it runs on the client thread.
                minecraft.execute(() -> show(why, ""));
            }
            String path = chosen;
            // Cleared before the result is dispatched, so the next pick is allowed right away.
            picking = false;
            if (path != null) {
                minecraft.execute(() -> use(Path.of(path), skin));
            }
        }, "Glint skin picker");
        // Daemon, so an open picker never keeps the JVM alive.
        dialog.setDaemon(true);
        dialog.start();
    }

    private void use(Path file, boolean skin) {
        show(SkinFiles.save(minecraft, file, skin), skin ? "Skin saved." : "Cape saved.");
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        for (var file : paths) {
            try {
                // Directories and other non-regular paths are skipped silently.
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                // Each file is routed to skin or cape by its own content. With several files, the
                // message shows the last result.
                use(file, SkinFiles.looksLikeSkin(file));
            } catch (IOException e) {
                show(e.getMessage(), "");
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Opaque without a world, translucent over the world otherwise.
        g.fill(0, 0, width, height, minecraft.level == null ? 0xFF0C0C0B : 0x600C0C0B);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        HudTheme.mark(g, panelX, 16);
        g.text(font, "GLINT / SKIN & CAPE", panelX + 20, 19, 0xFFEDEBE6, false);
        HudTheme.frame(g, panelX, 42, panelW, height - 50, 0xEF131312, 0xFF393833);

        int top = 48;
        g.text(font, "Skin", controlsX, top + 8, 0xFFEDEBE6, false);
        // The tag is right-aligned to the controls column and turns green when a custom file is
        // present.
        tag(g, SkinFiles.has(true) ? "Yours" : "Default", SkinFiles.has(true), top + 8);
        g.text(font, "Cape", controlsX, top + 71, 0xFFEDEBE6, false);
        tag(g, SkinFiles.has(false) ? "Yours" : "None", SkinFiles.has(false), top + 71);

        int y = top + 110;
        // every dynamic line draws only if it still fits above the bottom edge
        int bottom = height - 14;
        if (y < bottom) {
            g.text(font, font.plainSubstrByWidth("Or drag a PNG onto this window.", controlsW), controlsX, y,
                    0xFF8E8B82, false);
        }
        y += 13;
        if (y < bottom) {
            g.text(font, font.plainSubstrByWidth("Drag the model to turn it.", controlsW), controlsX, y,
                    0xFF8E8B82, false);
        }
        y += 18;
        // The message is wrapped to controlsW and cut off at the bottom edge line by line.
        if (y < bottom && !message.isEmpty()) {
            for (FormattedCharSequence line : font.split(Component.literal(message), controlsW)) {
                if (y >= bottom) {
                    break;
                }
                g.text(font, line, controlsX, y, messageIsProblem ? 0xFFD9B26A : 0xFFA6CFA8, false);
                y += 10;
            }
            y += 4;
        }
        if (y < bottom) {
            // the sharing status, read fresh each frame
            for (FormattedCharSequence line : font.split(Component.literal(SkinShare.status()), controlsW)) {
                if (y >= bottom) {
                    break;
                }
                g.text(font, line, controlsX, y,
                        SkinShare.problem() ? 0xFFD9B26A : 0xFFB5B2AA, false);
                y += 10;
            }
        }
        super.extractRenderState(g, mx, my, pt);
    }

    private void tag(GuiGraphicsExtractor g, String text, boolean yours, int y) {
        g.text(font, text, controlsX + controlsW - font.width(text), y,
                yours ? 0xFFA6CFA8 : 0xFF8E8B82, false);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.gui.setScreen(parent);
    }
}
