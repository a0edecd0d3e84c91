// Stand-in for Minecraft 26.3's Main: starts the client and plays input lines (from a script or stdin) between ticks.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Reads an optional --username, --gameDir and a script path, or - for stdin, then starts the
 * client and runs queued command lines between ticks; the game's own entry point takes launch
 * options and plays no command script.
 */
public final class Main {
    private static final Map<String, Integer> KEY_ALIASES =
            Map.of("ESC", 256, "LSHIFT", 340, "RSHIFT", 344, "LCTRL", 341, "RCTRL", 345, "LALT", 342, "RALT", 346);
    private static final Set<String> NOT_BENEFICIAL = Set.of("slowness", "mining_fatigue", "instant_damage", "nausea",
            "blindness", "hunger", "weakness", "poison", "wither", "levitation", "unluck", "darkness", "infested",
            "oozing", "weaving", "wind_charged", "glowing", "bad_omen", "trial_omen", "raid_omen");
    private static final Map<String, EquipmentSlot> SLOTS = Map.of("item", EquipmentSlot.MAINHAND,
            "head", EquipmentSlot.HEAD, "chest", EquipmentSlot.CHEST, "legs", EquipmentSlot.LEGS, "feet", EquipmentSlot.FEET);
    /**
     * Ticks still to skip before the next command runs, set by wait and counted down by the tick
     * callback.
     */
    private static int waitTicks;

    private Main() {}

    /** {@code --username NAME --gameDir DIR [SCRIPT|-]}; the game exits after {@code quit} or the script's end. */
    public static void main(String[] args) throws IOException {
        String username = "Player";
        Path gameDir = Path.of("");
        String script = "-";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--username" -> username = args[++i];
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                default -> script = args[i];
            }
        }
        gameDir = gameDir.toAbsolutePath();
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        BufferedReader in = script.equals("-")
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(script));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> read(in, lines), "Script reader");
        reader.setDaemon(true);
        reader.start();
        try {
            Minecraft minecraft = new Minecraft(gameDir, username);
            // Each tick either spends one wait tick or runs at most one queued line, so commands
            // land at least one tick apart; poll never blocks the client thread.
            minecraft.run(() -> {
                if (waitTicks > 0) {
                    waitTicks--;
                } else {
                    String line = lines.poll();
                    if (line != null) execute(minecraft, line);
                }
            });
        } catch (Throwable t) {
            System.out.println("[CRASH] " + t);
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void read(BufferedReader in, BlockingQueue<String> lines) {
        try (in) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.strip().startsWith("#")) lines.add(line.strip());
            }
        } catch (IOException e) {
            System.out.println("[ERROR] reading the script: " + e.getMessage());
        }
        // Queued once the script ends or fails to read, so the game stops after every earlier line
        // has run.
        lines.add("quit");
    }

    /** Runs one input line on the client thread; a bad line prints an error and is skipped. */
    static void execute(Minecraft mc, String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "world" -> mc.joinWorld(null, List.of());
                case "server" -> mc.joinWorld(new ServerData(arg(a, 1)), Arrays.asList(a).subList(2, a.length));
                case "leave" -> mc.disconnect();
                case "title" -> mc.gui.setScreen(new TitleScreen());
                case "key" -> {
                    // Modifiers named on the line are ORed with heldModifiers(): shift is 1 and
                    // ctrl 2, so key a ctrl while shift is held sends 3.
                    int key = keyCode(arg(a, 1)), mods = modifiers(a, 2) | mc.keyboardHandler.heldModifiers();
                    mc.keyboardHandler.keyPress(new KeyEvent(key, 0, mods), true);
                    mc.keyboardHandler.keyPress(new KeyEvent(key, 0, mods), false);
                }
                case "hold" -> mc.keyboardHandler.keyPress(new KeyEvent(keyCode(arg(a, 1)), 0, mc.keyboardHandler.heldModifiers()), true);
                case "release" -> {
                    if (a.length == 1) {
                        mc.mouseHandler.button(0, mc.keyboardHandler.heldModifiers(), false);
                    } else {
                        int key = keyCode(a[1]);
                        mc.keyboardHandler.keyPress(new KeyEvent(key, 0, mc.keyboardHandler.heldModifiers()), false);
                    }
                }
                case "click" -> {
                    move(mc, number(arg(a, 1)), number(arg(a, 2)));
                    int button = a.length > 3 && a[3].equals("right") ? 1 : 0;
                    mc.mouseHandler.button(button, mc.keyboardHandler.heldModifiers(), true);
                    mc.mouseHandler.button(button, mc.keyboardHandler.heldModifiers(), false);
                }
                case "drag" -> {
                    double x = number(arg(a, 1)), y = number(arg(a, 2));
                    if (!mc.mouseHandler.isButtonDown()) mc.mouseHandler.button(0, mc.keyboardHandler.heldModifiers(), true);
                    move(mc, x, y);
                }
                case "move" -> move(mc, number(arg(a, 1)), number(arg(a, 2)));
                case "scroll" -> {
                    double x = number(arg(a, 1)), y = number(arg(a, 2)), amount = number(arg(a, 3));
                    move(mc, x, y);
                    mc.mouseHandler.onScroll(amount);
                }
                case "type" -> {
                    arg(a, 1);
                    String text = line.substring(a[0].length()).strip();
                    text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(new CharacterEvent(c, 0)));
                }
                case "drop" -> {
                    List<Path> paths = new ArrayList<>();
                    for (int i = 1; i < a.length; i++) paths.add(Path.of(a[i]).toAbsolutePath());
                    mc.mouseHandler.onDrop(paths);
                }
                case "focus" -> mc.setWindowActive(switch (arg(a, 1)) {
                    case "on" -> true;
                    case "off" -> false;
                    default -> throw new ScriptError("focus takes on or off");
                });
                case "wait" -> waitTicks = (int) number(arg(a, 1));
                case "frame" -> mc.lagNextFrame((long) number(arg(a, 1)));
                case "player" -> player(mc, a);
                case "option" -> {
                    try {
                        if (!mc.options.set(arg(a, 1), arg(a, 2))) throw new ScriptError("no such option");
                    } catch (IllegalArgumentException e) {
                        throw new ScriptError("not a value for " + a[1] + ": " + a[2]);
                    }
                }
                case "resize" -> {
                    int width = (int) number(arg(a, 1)), height = (int) number(arg(a, 2));
                    if (width < 1 || height < 1) throw new ScriptError("the window needs a size of at least 1x1");
                    mc.resizeDisplay(width, height);
                }
                case "shot" -> {
                    Path file = FabricLoaderImpl.INSTANCE.getGameDir().resolve(arg(a, 1));
                    try {
                        Files.createDirectories(file.getParent());
                        ImageIO.write(mc.gameRenderer.frame(), "png", file.toFile());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                case "quit" -> mc.stop();
                default -> throw new ScriptError("unknown command");
            }
        } catch (ScriptError | UncheckedIOException e) {
            System.out.println("[ERROR] " + line + ": " + e.getMessage());
        }
    }

    /** {@code player key=value ...}: sets the local player's state, its world's biome or dimension, its ping. */
    private static void player(Minecraft mc, String[] a) {
        LocalPlayer p = mc.player;
        if (p == null) throw new ScriptError("no player");
        for (int i = 1; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            String value = arg(kv, 1);
            String[] parts = value.split(":");
            switch (kv[0]) {
                case "health" -> p.setHealth((float) number(value));
                case "food" -> p.getFoodData().setFoodLevel((int) number(value));
                case "saturation" -> p.getFoodData().setSaturation((float) number(value));
                case "x" -> p.setPos(number(value), p.getY(), p.getZ());
                case "y" -> p.setPos(p.getX(), number(value), p.getZ());
                case "z" -> p.setPos(p.getX(), p.getY(), number(value));
                case "yaw" -> {
                    p.setYRot((float) number(value));
                    p.yRotO = p.getYRot();
                }
                case "pitch" -> {
                    p.setXRot((float) number(value));
                    p.xRotO = p.getXRot();
                }
                case "effect" -> {
                    MobEffect effect = new MobEffect(parts[0], !NOT_BENEFICIAL.contains(parts[0]));
                    p.addEffect(new MobEffectInstance(new Holder<>(ResourceKey.create("mob_effect", parts[0]), effect),
                            (int) number(arg(parts, 2)), (int) number(arg(parts, 1))));
                }
                case "item", "head", "chest", "legs", "feet" -> p.setItemSlot(SLOTS.get(kv[0]), new ItemStack(parts[0],
                        parts.length > 1 ? (int) number(parts[1]) : 1, parts.length > 2 ? (int) number(parts[2]) : 0));
                case "biome" -> mc.level.setBiome(ClientLevel.biome(value));
                case "dimension" -> mc.level.setDimension(ResourceKey.create("dimension", value));
                case "ping" -> mc.getConnection().getPlayerInfo(p.getUUID()).setLatency((int) number(value));
                default -> throw new ScriptError("unknown player key " + kv[0]);
            }
        }
    }

    /**
     * Script coordinates are in GUI units: at gui scale 2, move 100 50 sends window position 200,
     * 100.
     */
    private static void move(Minecraft mc, double guiX, double guiY) {
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(guiX * scale, guiY * scale);
    }

    /** F1..F25, A..Z, 0..9, ESC, ENTER, PAGE_UP, LSHIFT... (the save name's last part) or a GLFW code. */
    private static int keyCode(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (KEY_ALIASES.containsKey(upper)) return KEY_ALIASES.get(upper);
        // Plain numbers need two digits or more, so 5 names the digit key 5 while 65 is taken as
        // GLFW code 65.
        if (upper.matches("-?\\d\\d+")) return Integer.parseInt(upper);
        InputConstants.Key key = InputConstants.getKey("key.keyboard." + upper.toLowerCase(Locale.ROOT).replace('_', '.'));
        if (key.equals(InputConstants.UNKNOWN)) throw new ScriptError("unknown key " + name);
        return key.getValue();
    }

    private static int modifiers(String[] a, int from) {
        int mods = 0;
        for (int i = from; i < a.length; i++) {
            mods |= switch (a[i]) {
                case "shift" -> 1;
                case "ctrl" -> 2;
                case "alt" -> 4;
                default -> throw new ScriptError("unknown modifier " + a[i]);
            };
        }
        return mods;
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new ScriptError("missing argument");
        return a[i];
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new ScriptError("not a number: " + text);
        }
    }

    private static final class ScriptError extends RuntimeException {
        ScriptError(String message) {
            super(message);
        }
    }
}
