// Stand-in for Minecraft 26.3's Minecraft: the client's state, joining and leaving worlds, and the game loop (20 ticks a second, paced frames).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long SECOND_NANOS = 1_000_000_000L;
    private static final PacketSender PACKET_SENDER = new PacketSender() {};
    private static Minecraft instance;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final DebugEntries debugEntries = new DebugEntries();
    public final LevelRenderer levelRenderer;
    public final GameRenderer gameRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window = new Window(1280, 720);
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final FramerateLimitTracker framerateLimitTracker;
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final User user;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private boolean singleplayer;
    private boolean windowActive = true;
    private boolean running = true;
    private int fps;
    private double gpuUtilization;
    private long lagMillis;

    /** Options with defaults, then the mods' client entrypoints, then the saved options. */
    public Minecraft(Path gameDir, String username) {
        instance = this;
        user = new User(username);
        options = new Options(gameDir);
        framerateLimitTracker = new FramerateLimitTracker(options);
        gui = new Gui(this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        levelRenderer = new LevelRenderer(window.getWidth(), window.getHeight());
        gameRenderer = new GameRenderer(this, window.getWidth(), window.getHeight());
        FabricLoaderImpl.INSTANCE.invokeClientEntrypoints();
        options.load();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Runs until {@link #stop()}: CLIENT_STARTED and the title screen, then ticks every 50 ms (each preceded by
     * {@code beforeTick}) with frames in between, paced by the frame limit; CLIENT_STOPPING and saved options at the end.
     */
    public void run(Runnable beforeTick) {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
        gui.setScreen(null);
        long nextTick = System.nanoTime(), second = nextTick, renderNanos = 0;
        int frames = 0;
        while (running) {
            long frameStart = System.nanoTime();
            nextTick = Math.max(nextTick, frameStart - 10 * TICK_NANOS);
            for (int i = 0; i < 10 && running && System.nanoTime() >= nextTick; i++) {
                beforeTick.run();
                if (running) tick();
                nextTick += TICK_NANOS;
            }
            if (!running) break;
            long start = System.nanoTime();
            deltaTracker.update(Math.min(1F, (start - nextTick + TICK_NANOS) / (float) TICK_NANOS), isPaused());
            gameRenderer.render(deltaTracker, true);
            if (lagMillis > 0) {
                sleepUntil(System.nanoTime() + lagMillis * 1_000_000L);
                lagMillis = 0;
            }
            long end = System.nanoTime();
            renderNanos += end - start;
            frames++;
            if (end - second >= SECOND_NANOS) {
                fps = frames;
                // In this stub the figure is wall-clock time spent in render() plus any
                // lagNextFrame sleep, as a percent of the elapsed second; the game measures time
                // spent on the GPU instead.
                gpuUtilization = renderNanos * 100.0 / (end - second);
                frames = 0;
                renderNanos = 0;
                second = end;
            }
            int limit = framerateLimitTracker.getFramerateLimit();
            if (options.enableVsync().get()) limit = Math.min(limit, window.findBestMonitor().currentMode().getRefreshRate());
            // At the unlimited setting of 260, this stub still parks for 0.5 ms each frame, while
            // the game does not sleep to a frame limit at all then.
            sleepUntil(limit >= 260 ? System.nanoTime() + 500_000L : frameStart + SECOND_NANOS / Math.max(1, limit));
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        options.save();
    }

    private static void sleepUntil(long deadline) {
        for (long left; (left = deadline - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
    }

    /** One game tick: GUI, world and player (unless paused), the chat key, END_CLIENT_TICK, then the queued tasks. */
    private void tick() {
        gui.tick();
        if (level != null && !isPaused()) {
            level.tick();
            player.tick();
        }
        if (level != null && gui.screen() == null && options.keyChat.consumeClick()) gui.setScreen(new ChatScreen(""));
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void stop() {
        running = false;
    }

    /** The next frame takes {@code millis} longer, like a lag spike. */
    public void lagNextFrame(long millis) {
        lagMillis = millis;
    }

    /** Joins a world: singleplayer when {@code serverData} is null; {@code others} are more players on the server. */
    public void joinWorld(ServerData serverData, List<String> others) {
        disconnect();
        level = new ClientLevel();
        player = new LocalPlayer(user.getProfileId());
        connection = new ClientPacketListener(serverData);
        connection.addPlayer(new GameProfile(user.getProfileId(), user.getName()));
        for (String name : others) connection.addPlayer(new GameProfile(User.offlineId(name), name));
        singleplayer = serverData == null;
        System.out.println("[WORLD] joined");
        gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, PACKET_SENDER, this);
    }

    /** Leaves the world, if in one, and goes back to the title screen. */
    public void disconnect() {
        if (level == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        level = null;
        player = null;
        connection = null;
        singleplayer = false;
        System.out.println("[WORLD] left");
        gui.setScreen(null);
    }

    public void resizeDisplay(int width, int height) {
        window.setSize(width, height);
        gameRenderer.resize(width, height);
        levelRenderer.resize(width, height);
        gui.resize();
    }

    public void execute(Runnable task) {
        // Here a task always waits in the queue until the end of the next tick; the game runs it
        // at once when execute is called on its own thread outside a queued task.
        tasks.add(task);
    }

    /** Frames drawn in the last full second. */
    public int getFps() {
        return fps;
    }

    /** Share of the last second spent drawing frames, in percent. */
    public double getGpuUtilization() {
        return gpuUtilization;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayer;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    /** A singleplayer game stands still while a pausing screen is open. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        // Only the singleplayer flag and the screen count here; the game also keeps a singleplayer
        // world running while it is opened to LAN.
        return singleplayer && screen != null && screen.isPauseScreen();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public User getUser() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }
}
