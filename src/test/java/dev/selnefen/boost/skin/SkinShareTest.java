package dev.selnefen.boost.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.skins.SkinsService;

class SkinShareTest {
    @TempDir
    static Path dir;
    static SkinsService service;
    static Minecraft mc;
    static Path gameDir;
    /** Counts the tasks the mod hands to the client thread, which this test runs at once. */
    static volatile CountDownLatch tasks = new CountDownLatch(1);

    @BeforeAll
    static void start() throws Exception {
        service = SkinsService.start(0, dir.resolve("service"));
        System.setProperty("glint.skins.share", "http://127.0.0.1:" + service.port() + "/skins/upload");
        System.setProperty("glint.skins.url", "http://127.0.0.1:" + service.port() + "/skins/lookup");
        gameDir = FabricLoaderImpl.INSTANCE.getGameDir();
        FabricLoaderImpl.INSTANCE.setGameDir(dir);
        mc = new Minecraft(dir, "Alex") {
            @Override
            public void execute(Runnable task) {
                task.run();
                tasks.countDown();
            }
        };
    }

    @AfterAll
    static void stop() {
        service.stop();
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        System.clearProperty("glint.skins.share");
        System.clearProperty("glint.skins.url");
    }

    /** A legacy 64x32 skin whose right leg's outer side is red. */
    private static Path legacySkin() throws Exception {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 20, 0xFFFF0000);
        Path file = dir.resolve("legacy.png");
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static NativeImage pixels(PlayerSkin skin) {
        return mc.getTextureManager().getTexture(skin.body().texturePath()).getPixels();
    }

    @Test
    void savedSkinShowsLocallyUntilRemoved() throws Exception {
        PlayerSkin base = DefaultPlayerSkin.get(mc.getUser().getProfileId());
        assertNull(SkinFiles.save(mc, legacySkin(), true));
        assertNull(SkinFiles.setSlim(mc, true));
        assertTrue(CustomSkin.active());
        PlayerSkin mine = CustomSkin.apply(base);
        assertEquals(PlayerModelType.SLIM, mine.model());
        assertEquals(0xFFFF0000, pixels(mine).getPixel(27, 52));

        assertNull(SkinFiles.remove(mc, true));
        assertFalse(CustomSkin.active());
        assertNull(mc.getTextureManager().getTexture(mine.body().texturePath()));
    }

    @Test
    void sharedSkinComesBackFromTheService() throws Exception {
        UUID id = mc.getUser().getProfileId();
        PlayerSkin base = DefaultPlayerSkin.get(id);
        tasks = new CountDownLatch(1);
        assertNull(SkinFiles.save(mc, legacySkin(), true));
        assertNull(SkinFiles.setSlim(mc, true));
        // The same single worker uploads first, then asks the service.
        SharedSkins.request(mc, List.of(id));
        assertTrue(tasks.await(20, TimeUnit.SECONDS));
        assertFalse(SkinShare.problem(), SkinShare.status());

        PlayerSkin shared = SharedSkins.apply(id, base);
        assertEquals(PlayerModelType.SLIM, shared.model());
        assertEquals(0xFFFF0000, pixels(shared).getPixel(27, 52));
    }
}
