/*
 * Lets the player upload or remove a skin and a cape image and pick the arm model, next to a model
 * preview that can be turned. init lays out a panel with the model widget on the left and button
 * rows on the right, and each button runs a SkinFiles call whose result string goes through show
 * into message. Uploads come either from pick, which runs the native file dialog on its own thread
 * and hands the chosen path back to the game thread, or from onFilesDrop. Every frame
 * extractRenderState reads file presence, message and the SkinShare status, and draws only the
 * lines that fit above the bottom edge.
 */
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
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class SkinScreen extends Screen {
    private final Screen parent;
    /**
     * Set only through show; while empty, no message line is drawn.
     */
    private String message = "";
    /**
     * Picks the error colour over the success colour for message.
     */
    private boolean messageIsProblem;
    /** The file dialog runs off-thread while this stays true, so no second one can start. */
    private volatile boolean picking;

    /**
     * Panel and controls geometry is computed in init and read by extractRenderState and tag, so
     * it follows the window whenever init runs again.
     */
    private int panelX;
    private int panelW;
    private int controlsX;
    private int controlsW;

    public SkinScreen(Screen parent) {
        super(Component.literal("Skin & Cape"));
        this.parent = parent;
    }

    /** The skin shown on the model preview. */
    private PlayerSkin preview() {
        // The in-game player's own skin is used when a player exists; otherwise it is the default
        // skin for the account's profile id.
        PlayerSkin base = minecraft.player != null
                ? minecraft.player.getSkin()
                : DefaultPlayerSkin.get(minecraft.getUser().getProfileId());
        // Without a player (e.g. opened from the title screen) the custom skin
        // is laid over the default one here.
        return minecraft.player == null && CustomSkin.active() ? CustomSkin.apply(base) : base;
    }

    @Override
    protected void init() {
        // The panel is capped at 520 wide and keeps a 12px margin on each side; a 400-wide window
        // gives panelW 376 and panelX 12.
        panelW = Math.min(520, width - 24);
        panelX = (width - panelW) / 2;
        int top = 48;
        int bottom = height - 8;

        // The model on the left, controls on the right.
        int modelW = Math.min(150, panelW * 2 / 5);
        // The model gets the height between top and bottom less 42, kept within 80 to 220; a
        // 240-high window gives 232 - 48 - 42 = 142.
        int modelH = Math.max(80, Math.min(bottom - top - 42, 220));
        // The controls start 18px right of the model column and end 12px inside the panel's right
        // edge.
        controlsX = panelX + modelW + 18;
        controlsW = panelX + panelW - 12 - controlsX;

        // preview is passed as a method reference, so the widget looks up the skin itself rather
        // than getting one fixed here.
        PlayerSkinWidget model = addRenderableWidget(new PlayerSkinWidget(modelW, modelH, minecraft.getEntityModels(), this::preview));
        model.setPosition(panelX + 10, top + 6);

        // Each row holds two buttons with a 3px gap; controlsW 201 gives two buttons 99 wide.
        int half = (controlsW - 3) / 2;
        int y = top + 22;
        addRenderableWidget(new HudButton(controlsX, y, half, 20, () -> "Upload skin", null, () -> false, true,
                () -> pick(true)).tip("Choose a PNG skin from your PC"));
        addRenderableWidget(new HudButton(controlsX + half + 3, y, half, 20, () -> "Remove", null, () -> false, false,
                () -> show(SkinFiles.remove(minecraft, true), "Skin removed.")));

        y += 23;
        // The highlight comes from SkinFiles.slim, which reads skin.json on each call. The empty
        // success text clears any earlier message after a switch.
        addRenderableWidget(new HudButton(controlsX, y, half, 20, () -> "Classic arms", null, () -> !SkinFiles.slim(), false,
                () -> show(SkinFiles.setSlim(minecraft, false), "")));
        addRenderableWidget(new HudButton(controlsX + half + 3, y, half, 20, () -> "Slim arms", null, SkinFiles::slim, false,
                () -> show(SkinFiles.setSlim(minecraft, true), "")));

        // The 40px step leaves room for the "Cape" label drawn at top + 71 above the cape row,
        // which sits at top + 85.
        y += 40;
        addRenderableWidget(new HudButton(controlsX, y, half, 20, () -> "Upload cape", null, () -> false, true,
                () -> pick(false)).tip("Choose a PNG cape from your PC"));
        addRenderableWidget(new HudButton(controlsX + half + 3, y, half, 20, () -> "Remove", null, () -> false, false,
                () -> show(SkinFiles.remove(minecraft, false), "Cape removed.")));

        // The Done button is right-aligned with the panel's edge, level with the header.
        addRenderableWidget(new HudButton(panelX + panelW - 64, 14, 64, 22, () -> "Done", null, () -> false, false, this::onClose));
    }

    private void show(String error, String success) {
        // A null error means success; the success text may be empty, and then nothing is shown.
        messageIsProblem = error != null;
        message = error != null ? error : success;
    }

    private void pick(boolean skin) {
        // While a dialog is open, further upload clicks do nothing.
        if (picking) {
            return;
        }
        picking = true;
        // The native dialog blocks its thread for as long as the player dawdles.
        // Never put that on the render thread.
        Thread thread = new Thread(() -> {
            String chosen;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The dialog gets a single-entry filter that offers only .png files.
                PointerBuffer filter = stack.mallocPointer(1);
                filter.put(stack.UTF8("*.png")).flip();
                chosen = TinyFileDialogs.tinyfd_openFileDialog(
                        skin ? "Choose your skin" : "Choose your cape",
                        null, filter, "PNG image", false
                );
            } catch (Throwable t) {
                // The native dialog couldn't be used. Drag-and-drop still works,
                // and the player needs to know that.
                chosen = null;
                String why = "Couldn't open the file picker. Drag a PNG onto this window instead.";
                // show is sent to the game thread because message is read there while rendering.
                minecraft.execute(() -> show(why, ""));
            }
            // The result is copied into a local that is never reassigned, so the lambda below can
            // capture it.
            String path = chosen;
            // The flag is cleared before the path is handed over, so another pick can start even
            // while the save is still queued.
            picking = false;
            if (path != null) {
                // Saving and reloading the skin run on the game thread through execute.
                minecraft.execute(() -> use(Path.of(path), skin));
            }
        }, "Glint skin picker");
        // A daemon thread keeps an open dialog from holding the game process alive when it exits.
        thread.setDaemon(true);
        thread.start();
    }

    private void use(Path file, boolean skin) {
        // save returns null on success, which turns the message into the matching saved text.
        show(SkinFiles.save(minecraft, file, skin), skin ? "Skin saved." : "Cape saved.");
    }

    @Override
    public void onFilesDrop(List<Path> files) {
        // Square images are taken as skins, everything else as capes.
        for (Path file : files) {
            // Files are handled in order, each overwriting message, so only the last result stays
            // on screen; paths that aren't regular files are skipped silently.
            try {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                // looksLikeSkin throws for files that aren't PNGs, and its message reaches the
                // player through the catch below.
                use(file, SkinFiles.looksLikeSkin(file));
            } catch (IOException e) {
                show(e.getMessage(), "");
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Solid without a world, a dimmed panel over one.
        graphics.fill(0, 0, width, height, minecraft.level == null ? 0xFF0C0C0B : 0x600C0C0B);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        HudTheme.mark(graphics, panelX, 16);
        graphics.text(font, "GLINT / SKIN & CAPE", panelX + 20, 19, -1184794, false);
        HudTheme.frame(graphics, panelX, 42, panelW, height - 50, -283962606, -13027277);

        int top = 48;
        graphics.text(font, "Skin", controlsX, top + 8, -1184794, false);
        tag(graphics, SkinFiles.has(true) ? "Yours" : "Default", SkinFiles.has(true), top + 8);

        graphics.text(font, "Cape", controlsX, top + 71, -1184794, false);
        tag(graphics, SkinFiles.has(false) ? "Yours" : "None", SkinFiles.has(false), top + 71);

        // Sized to the space that is actually left, so nothing can run off the
        // bottom of the window whatever size they make the game.
        int y = top + 110;
        // Each line below is drawn only if its y is still above this limit, 14px from the window's
        // bottom.
        int bottom = height - 14;
        if (y < bottom) {
            graphics.text(font, font.plainSubstrByWidth("Or drag a PNG onto this window.", controlsW),
                    controlsX, y, -7435390, false);
        }
        y += 13;
        if (y < bottom) {
            graphics.text(font, font.plainSubstrByWidth("Drag the model to turn it.", controlsW),
                    controlsX, y, -7435390, false);
        }
        y += 18;
        if (y < bottom && !message.isEmpty()) {
            // The message wraps to controlsW at 10px per line and stops as soon as the next line
            // would reach bottom.
            for (FormattedCharSequence line : font.split(Component.literal(message), controlsW)) {
                if (y >= bottom) {
                    break;
                }
                graphics.text(font, line, controlsX, y, messageIsProblem ? -2510230 : -5845080, false);
                y += 10;
            }
            // A 4px gap separates the message from the sharing status.
            y += 4;
        }
        if (y < bottom) {
            for (FormattedCharSequence line : font.split(Component.literal(SkinShare.status()), controlsW)) {
                if (y >= bottom) {
                    break;
                }
                graphics.text(font, line, controlsX, y, SkinShare.problem() ? -2510230 : -4869462, false);
                y += 10;
            }
        }

        // The widgets are drawn after the text.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void tag(GuiGraphicsExtractor graphics, String text, boolean yours, int y) {
        // Right-aligned: the text ends exactly at controlsX + controlsW.
        graphics.text(font, text, controlsX + controlsW - font.width(text), y,
                yours ? -5845080 : -7435390, false);
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from, not to no screen.
        minecraft.gui.setScreen(parent);
    }
}
