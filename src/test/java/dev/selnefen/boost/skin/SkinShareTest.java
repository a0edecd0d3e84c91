/*
 * Two game runs cover custom skins. One drops a skin file on the Skin & Cape screen and follows
 * the preview's PlayerSkin through both arm models and removal. The other starts a SkinsService in
 * which Alex's game uploads a skin; Steve's game then joins Alex's server and reads Alex's skin.
 * Probe.watch expressions print their values as [PROBE] lines, which the tests filter.
 */
package dev.selnefen.boost.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.skins.SkinsService;

class SkinShareTest {
    private static final String PREVIEW = "net.minecraft.client.Minecraft#getInstance().gui.screen().preview()";
    /** The second player on the server: Alex, after the local player. */
    private static final String ALEX = "net.minecraft.client.Minecraft#getInstance().getConnection().getOnlinePlayers().getLast().getSkin()";

    @TempDir
    Path dir;

    private Path skin() throws Exception {
        Path file = dir.resolve("skin.png");
        // A blank 64×64 ARGB PNG; 64×64 is a size normalizeSkin keeps as is.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    @Test
    void droppedSkinShowsInThePreviewTakesEitherArmsAndIsRemoved() throws Exception {
        // Pause menu: "Skin & Cape" at 503,18; on its screen Slim arms 483,103, Classic arms 312,103, Remove 483,80.
        String out = GameRun.play(dir, false, List.of(Probe.watch(PREVIEW)), "world", "key ESC", "click 503 18",
                "drop " + skin(), "wait 2", "click 483 103", "wait 2", "click 312 103", "wait 2", "click 483 80", "wait 2");
        // Keeps the preview's PlayerSkin lines. Those using the custom skin texture are reduced to
        // their model name by the regex, and every other line becomes "default".
        String steps = out.lines().filter(l -> l.startsWith("[PROBE] " + PREVIEW + "=PlayerSkin"))
                .map(l -> l.contains("liteglowboost:glint/custom/skin") ? l.replaceAll(".*model=(\\w+).*", "$1") : "default")
                .collect(Collectors.joining(" "));
        // Before the drop, after it, Slim, Classic, then Remove.
        assertEquals("default WIDE SLIM WIDE default", steps, out);
    }

    @Test
    void skinUploadedInOneGameShowsOnThatPlayerInAnother() throws Exception {
        // Port 0 takes a free port; the service keeps its files under the service folder.
        SkinsService service = SkinsService.start(0, dir.resolve("service"));
        try {
            String url = "http://127.0.0.1:" + service.port();
            // Both games get the same upload and lookup endpoints.
            List<String> props = List.of("glint.skins.share=" + url + "/skins/upload", "glint.skins.url=" + url + "/skins/lookup");
            // From the title screen; each change waits 0.8 s on the one skins thread, then the last one uploads.
            GameRun.playAs("Alex", dir.resolve("alex"), false, props,
                    "click 503 18", "drop " + skin(), "click 483 103", "wait 120");
            String out = GameRun.playAs("Steve", dir.resolve("steve"), false,
                    List.of(props.get(0), props.get(1), Probe.watch(ALEX + ".body().texturePath()", ALEX + ".model()")),
                    "server 127.0.0.1 Alex", "wait 100");
            // Offline mode names a player by the name-based UUID of "OfflinePlayer:" plus the
            // name; the hyphens are removed to match the texture path.
            String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            assertTrue(Probe.saw(out, ALEX + ".body().texturePath()", "liteglowboost:glint/shared/" + alex + "_skin"), out);
            assertTrue(Probe.saw(out, ALEX + ".model()", "SLIM"), out);
        } finally {
            // Stopped even when a game run fails.
            service.stop();
        }
    }
}
