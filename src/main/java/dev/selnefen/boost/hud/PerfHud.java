/*
 * Builds and paints the in-game HUD widgets. render decides whether the overlay shows at all; draw
 * calls update to refresh text, then places the modules and paints each one with drawWidget.
 * update rebuilds the per-module strings at most every 500 ms into the shared static arrays value,
 * detail and extra, which drawWidget reads later. The compact style hands both building and
 * drawing to CompactHud. Live placement comes from HudPlacer and is cached for 250 ms, and reset
 * or invalidate clear timestamps so the next draw rebuilds everything.
 */
package dev.selnefen.boost.hud;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.monitor.FrameMonitor;
import dev.selnefen.boost.music.Music;
import dev.selnefen.boost.music.MusicDraw;
import dev.selnefen.boost.music.MusicState;
import dev.selnefen.boost.tuning.FpsBenchmark;
import dev.selnefen.boost.tuning.FpsCap;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Minecraft-friendly live modules with configurable layout and realistic previews. */
public final class PerfHud {
    /**
     * Indexed by module ordinal: update writes the main line, second line and third line here, and
     * drawWidget reads them, so a slot keeps its last text until the next build.
     */
    private static final String[] value = new String[HudModule.COUNT];
    private static final String[] detail = new String[HudModule.COUNT];
    private static final String[] extra = new String[HudModule.COUNT];
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] DIRECTIONS = {"South","South west","West","North west","North","North east","East","South east"};
    /**
     * lastBuild is the millisecond time of the last update pass, with 0 forcing a rebuild; joined
     * is the nanoTime start used for session length.
     */
    private static long lastBuild, joined = System.nanoTime();
    /**
     * Previous position sample for the speed reading; lastTick 0 means there is no earlier sample
     * to compare against.
     */
    private static int lastTick; private static double lastX, lastZ, speed;
    /**
     * Mutable: the KEYSTROKES build overwrites these with the currently bound key names, and until
     * then these defaults are drawn.
     */
    private static final String[] keyLabels = {"W","A","S","D","SPC","SHF"};
    static {
        Arrays.fill(value, "Unavailable");
        Arrays.fill(detail, "");
        Arrays.fill(extra, "");
    }
    /**
     * Cached live placement, tagged with its creation time, the GUI size and the lastBuild it was
     * made after, so new text forces re-placement.
     */
    private static int[][] liveRects; private static long liveRectsAt, liveRectsBuild; private static int liveW, liveH;
    private PerfHud() {}
    /**
     * Zeroing lastTick stops the first speed sample after a reset from measuring against the
     * previous position, and lastBuild 0 forces update on the next draw.
     */
    public static void reset() { joined = System.nanoTime(); lastTick = 0; lastBuild = 0; HudInput.reset();
        Arrays.fill(value,"Unavailable"); Arrays.fill(detail,""); Arrays.fill(extra,""); }
    /**
     * Clears both the text throttle and the placement cache, so the next draw rebuilds and
     * re-places every module.
     */
    public static void invalidate() { lastBuild = 0; liveRects = null; }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Theme sync runs before the benchmark and visibility checks, so it still happens on
        // frames where nothing is drawn, but is skipped while either editor screen is open.
        if (!(mc.gui.screen() instanceof HudEditorScreen)
                && !(mc.gui.screen() instanceof HudArrangeScreen))
            HudTheme.sync(BoostConfig.get().hudLayout);
        if (FpsBenchmark.hideOverlays()) return;
        if (!BoostConfig.get().hud || mc.level == null || mc.gui.hud.isHidden() || mc.debugEntries.isOverlayVisible()
                || mc.gui.screen() instanceof HudEditorScreen || mc.gui.screen() instanceof HudArrangeScreen) return;
        HudLayout layout = BoostConfig.get().hudLayout;
        if (!layout.showInChat && mc.gui.screen() instanceof ChatScreen) return;
        if (!layout.showInInventory && mc.gui.screen() instanceof AbstractContainerScreen<?>) return;
        draw(graphics, BoostConfig.get().hudLayout, false, -1);
    }

    /** Unscaled widget size for the layout's current style. */
    public static int widgetWidth(int id) { return widgetWidth(BoostConfig.get().hudLayout, id); }
    public static int widgetHeight(int id) { return widgetHeight(BoostConfig.get().hudLayout, id); }
    /**
     * Style 1 uses the module's full size; any other style value uses the compact sizes.
     */
    public static int widgetWidth(HudLayout layout, int id) {
        return layout.style == 1 ? HudModule.ALL[id].width : CompactHud.width(id);
    }
    public static int widgetHeight(HudLayout layout, int id) {
        return layout.style == 1 ? HudModule.ALL[id].height() : CompactHud.height(id);
    }

    /** Global scale is multiplied by per-widget size, then clamped to the current screen. */
    public static float effectiveScale(HudLayout layout, int id, int width, int height) {
        // Example: configured 1.5, widget 120x80 on a 200x100 screen gives fitWidth 1.6 and
        // fitHeight 1.15, so the result is 1.15; the 0.2 floor wins over the fit on very small
        // screens.
        float configured = layout.scale * layout.widgetScale[id];
        float fitWidth = (width - 8.0F) / widgetWidth(layout, id);
        float fitHeight = (height - 8.0F) / widgetHeight(layout, id);
        return Math.max(0.2F, Math.min(configured, Math.min(fitWidth, fitHeight)));
    }

    /** Maps the layout's relative position onto the free space left beside the scaled widget. */
    public static int left(HudLayout layout, int id, int width, int height) {
        // Example: screen 320 wide, widget 100 at scale 1 leaves 212 of travel, so x 0.5 maps to 4
        // + 106 = 110; x 0 and 1 keep a 4 px margin.
        float scale = effectiveScale(layout, id, width, height);
        float travel = Math.max(0.0F, width - widgetWidth(layout, id) * scale - 8.0F);
        return 4 + Math.round(layout.x[id] * travel);
    }
    public static int top(HudLayout layout, int id, int width, int height) {
        float scale = effectiveScale(layout, id, width, height);
        float travel = Math.max(0.0F, height - widgetHeight(layout, id) * scale - 8.0F);
        return 4 + Math.round(layout.y[id] * travel);
    }

    public static int[][] rects(HudLayout layout, int width, int height, int first) {
        return HudPlacer.place(layout, width, height, first);
    }

    /**
     * Scale depends on both screen dimensions, so these shortcuts read the other dimension from
     * the window.
     */
    public static int left(int id, int width) { return left(BoostConfig.get().hudLayout, id, width, Minecraft.getInstance().getWindow().getGuiScaledHeight()); }
    public static int top(int id, int height) { return top(BoostConfig.get().hudLayout, id, Minecraft.getInstance().getWindow().getGuiScaledWidth(), height); }

    public static void draw(GuiGraphicsExtractor graphics, boolean editor) { draw(graphics, BoostConfig.get().hudLayout, editor, -1); }
    public static void draw(GuiGraphicsExtractor graphics, HudLayout layout, boolean preview, int selected) { draw(graphics, layout, preview, selected, -1); }
    /** Draws every active HUD module; live placement is cached for a short time. */
    public static void draw(GuiGraphicsExtractor graphics, HudLayout layout, boolean preview, int selected, int first) {
        // update returns early within its 500 ms throttle, so calling it every frame only rebuilds
        // text twice a second.
        update(layout, selected);
        int[][] rects;
        // Previews place on every call so editor changes show at once; live drawing reuses the
        // cache.
        if (preview) rects = rects(layout, graphics.guiWidth(), graphics.guiHeight(), first);
        else {
            long now = System.currentTimeMillis();
            // Placement is recomputed when there is no cache, it is older than 250 ms, the GUI
            // size changed, or update produced new text since.
            if (liveRects == null || now - liveRectsAt > 250 || liveW != graphics.guiWidth()
                    || liveH != graphics.guiHeight() || liveRectsBuild != lastBuild) {
                liveRects = rects(layout, graphics.guiWidth(), graphics.guiHeight(), first);
                liveRectsAt = now; liveW = graphics.guiWidth(); liveH = graphics.guiHeight(); liveRectsBuild = lastBuild;
            }
            rects = liveRects;
        }
        for (int id = 0; id < HudModule.COUNT; id++) {
            // A null rectangle means the placer left this module out, for example a disabled one.
            if (rects[id] == null) continue;
            int[] rect = rects[id];
            drawWidget(graphics, layout, id, rect[0], rect[1],
                    effectiveScale(layout, id, graphics.guiWidth(), graphics.guiHeight()), preview);
            // rect holds x, y, width and height; the outline grows 2 px on every side around the
            // selected widget.
            if (id == selected) graphics.outline(rect[0] - 2, rect[1] - 2,
                    rect[2] + 4, rect[3] + 4, HudTheme.ACCENT);
        }
    }

    public static void drawWidget(GuiGraphicsExtractor graphics, HudLayout layout, int id,
            int x, int y, float scale, boolean preview) {
        Minecraft mc = Minecraft.getInstance(); HudModule module = HudModule.ALL[id];
        // Compact style draws the whole widget itself, so none of the matrix handling below
        // applies.
        if (layout.style == 0) { CompactHud.draw(graphics, layout, id, x, y, scale); return; }
        // Sample text is used only in previews without a world or player.
        boolean sample = preview && (mc.player == null || mc.level == null);
        // The background plate needs a per-widget flag, a theme other than 2, and nonzero opacity;
        // text without a plate gets a shadow instead.
        boolean plate = layout.backgrounds[id] && layout.theme != 2
                && layout.opacity > 0;
        // Theme 1 with a plate is the light look, so text switches to dark colors.
        int fg = layout.theme == 1 && plate ? 0xFF151513 : 0xFFEDEBE6;
        int dim = layout.theme == 1 && plate ? 0xFF4A4843 : 0xFFB5B2AA;
        int bg = layout.theme == 1 ? 0xFFE8E5DD : 0xFF131312;
        // Every return below pops this matrix first; an unbalanced push would shift all later
        // drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y); graphics.pose().scale(scale, scale);
        if (plate) HudTheme.frame(graphics, 0, 0, module.width, module.height(),
                HudTheme.alpha(bg, layout.opacity),
                HudTheme.alpha(layout.theme == 1 ? 0xFFE8E5DD : 0xFF393833,
                        layout.opacity));
        if (module == HudModule.MUSIC) { drawMusic(graphics, module.width, sample, fg, dim, !plate); graphics.pose().popMatrix(); return; }
        graphics.text(mc.font, module.title, 7, 5, dim, !plate);
        if (module == HudModule.KEYSTROKES) {
            // Key 0 sits alone on the top row, keys 1 to 3 form a row 32 px apart, and jump (64
            // wide) and shift (30 wide) share the bottom row.
            for (int k = 0; k < 6; k++) {
                KeyMapping binding = switch (k) { case 0 -> mc.options.keyUp; case 1 -> mc.options.keyLeft;
                    case 2 -> mc.options.keyDown; case 3 -> mc.options.keyRight;
                    case 4 -> mc.options.keyJump; default -> mc.options.keyShift; };
                int xx = k == 0 ? 39 : k < 4 ? 7 + (k - 1) * 32 : k == 4 ? 7 : 75;
                int yy = k == 0 ? 19 : k < 4 ? 36 : 53;
                int w = k == 4 ? 64 : k == 5 ? 30 : 28;
                // Samples show only the first key as pressed.
                boolean down = sample ? k == 0 : binding.isDown();
                HudTheme.frame(graphics, xx, yy, w, 14, down ? HudTheme.ACCENT : 0xB3131312,
                        down ? HudTheme.ACCENT : 0xFF393833);
                String label = keyLabels[k];
                graphics.text(mc.font, label, xx + (w - mc.font.width(label)) / 2, yy + 3,
                        down ? HudTheme.ON_ACCENT : 0xFFEDEBE6, false);
            }
            graphics.text(mc.font, "Live movement input", 7, 73, dim, !plate);
            graphics.pose().popMatrix(); return;
        }
        String main = sample ? module.sample : value[id];
        String sub = sample ? module.sampleDetail : detail[id];
        // Streamer mode masks both the coordinates and the server address, whatever their real or
        // sample text.
        if (layout.streamerMode && (module == HudModule.COORDINATES || module == HudModule.SERVER_ADDRESS)) { main = "Hidden"; sub = "Streamer mode"; }
        graphics.text(mc.font, main, 7, 17, fg, !plate); if (id == HudModule.FRAME_TIMES.ordinal()) {
            // 64 two-pixel columns with the newest frame on the right (n 63 reads recentMs(0));
            // the sample adds a 38 ms spike every 23rd bar and otherwise varies 14 to 20 ms.
            for (int n = 0; n < 64; n++) { float ms = sample ? 14 + (n % 23 == 0 ? 24 : n % 7) : FrameMonitor.recentMs(63 - n);
                // Bar height is ms/2 clamped to 1..25, so 50 ms or more fills it; frames over 50
                // ms and over 33 ms get their own warning colors.
                int bar = Math.min(25, Math.max(1, Math.round(ms / 2))); graphics.fill(7+n*2,56-bar,8+n*2,56, ms > 50 ? 0xFFDC8D7E : ms > 33 ? 0xFFD9B26A : layout.theme == 1 ? 0xFF417747 : HudTheme.ACCENT); }
        } else { graphics.text(mc.font, sub, 7, 29, dim, !plate);
            // Only the effects module has a third line, fed from extra.
            if (id == HudModule.EFFECTS.ordinal()) graphics.text(mc.font, sample ? "Strength I \u00b7 0:42" : extra[id], 7, 42, dim, !plate); }
        graphics.pose().popMatrix();
    }

    /**
     * Text comes from the live song if one exists, then the sample, then the player's problem
     * message or an idle hint.
     */
    private static void drawMusic(GuiGraphicsExtractor graphics, int width, boolean sample, int fg, int dim, boolean shadow) {
        var font = Minecraft.getInstance().font; MusicState song = Music.state(); boolean has = song.hasSong();
        MusicDraw.cover(graphics, 6, 6, 32);
        String problem = Music.problem();
        String title = has ? song.title() : sample ? "Midnight Drive" : problem.isEmpty() ? "Nothing playing" : "Music unavailable";
        String sub = has ? song.artist().isEmpty() ? song.app() : song.artist() : sample ? "Glint Radio" : problem.isEmpty() ? "Play music in Spotify or YouTube" : problem;
        // The title gets 10 px less room when the paused icon is drawn at the right edge.
        int space = width - 50; if (has && !song.playing()) { MusicDraw.pause(graphics, width - 11, 8, 7, dim); space -= 10; }
        graphics.text(font, font.plainSubstrByWidth(title, space), 44, 8, fg, shadow);
        graphics.text(font, font.plainSubstrByWidth(sub, width - 50), 44, 19, dim, shadow);
        // The progress bar needs a known duration; the sample fixes it at 38%.
        if ((has && song.dur() > 0) || sample) {
            float progress = sample ? 0.38F : song.progress(); int x0 = 44, x1 = width - 7;
            graphics.fill(x0, 33, x1, 35, 0xE0393833); graphics.fill(x0, 33, x0 + Math.round((x1 - x0) * progress), 35, HudTheme.ACCENT);
        }
    }

    public static void update(HudLayout layout, int selected) {
        // Throttles rebuilding to once per 500 ms; lastBuild also keys the placement cache in
        // draw.
        long now = System.currentTimeMillis(); if (now - lastBuild < 500) return; lastBuild = now;
        Minecraft mc = Minecraft.getInstance(); LocalPlayer player = mc.player; speed = 0;
        // Speed is sampled only while its module is shown or selected; otherwise it stays 0 for
        // this build.
        if (player != null && (layout.enabled[HudModule.SPEED.ordinal()] || selected == HudModule.SPEED.ordinal())) {
            int dt = player.tickCount - lastTick;
            // Example: moving 5 blocks horizontally over 10 ticks gives 5 * 20 / 10 = 10 blocks/s;
            // gaps of 100 ticks or more are ignored.
            if (lastTick > 0 && dt > 0 && dt < 100) speed = Math.hypot(player.getX() - lastX, player.getZ() - lastZ) * 20D / dt;
            lastTick = player.tickCount; lastX = player.getX(); lastZ = player.getZ();
        }
        boolean sampleData = player == null || mc.level == null;
        for (HudModule module : HudModule.ALL) {
            int id = module.ordinal();
            // Disabled modules are skipped unless selected in the editor, so their slots keep old
            // text.
            if (!layout.enabled[id] && id != selected) continue;
            // Compact style builds its own strings, leaving these arrays untouched.
            if (layout.style == 0) { CompactHud.build(module, layout, sampleData, speed,
                    (System.nanoTime() - joined) / 1_000_000_000L); continue; }
            // Cleared first so a case that sets nothing, or exits early without a world, shows
            // "Unavailable".
            value[id] = "Unavailable"; detail[id] = ""; extra[id] = "";
            switch (module) {
            case PERFORMANCE -> { value[id] = mc.getFps() + " FPS"; detail[id] = "1% low " + Math.round(FrameMonitor.onePercentLowFps()) + (FpsCap.cap > 0 ? " \u00b7 cap " + FpsCap.cap : ""); }
            // Used heap is total minus free memory, and 1048576 converts bytes to MB.
            case MEMORY -> { Runtime r = Runtime.getRuntime(); value[id] = ((r.totalMemory() - r.freeMemory()) / 1048576L) + " / " + (r.maxMemory() / 1048576L) + " MB"; detail[id] = "Java heap"; }
            case FRAME_TIMES -> { value[id] = String.format(Locale.ROOT, "%.1f ms", FrameMonitor.recentMs(0)); detail[id] = "Recent frames"; }
            case ACTIVE_MODULES -> { value[id] = layout.countVisible() + " modules"; detail[id] = layout.streamerMode ? "Streamer mode" : "Glint HUD"; }
            case SESSION -> { value[id] = duration((System.nanoTime() - joined) / 1_000_000_000L); detail[id] = "This world session"; }
            case CLOCK -> { value[id] = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")); detail[id] = "Local time"; }
            // Zero, negative or non-finite readings all show as unavailable.
            case GPU -> { double gpu = mc.getGpuUtilization(); value[id] = gpu > 0 && Double.isFinite(gpu) ? Math.round(gpu) + "%" : "Unavailable"; detail[id] = "Game GPU utilization"; }
            case BATTERY -> { int pct = Glint.MOBILE ? Glint.battery : HardwareInfo.batteryPercent; value[id] = pct>=0?pct+"%":"No battery reading"; detail[id] = pct < 0 ? "Not reported by device" : (Glint.MOBILE ? Glint.charging : !HardwareInfo.onBattery) ? "Plugged in" : "On battery"; }
            // Only refreshes key labels: "SPACE" becomes SPC and any name containing SHIFT becomes
            // SHF, cut to 22 px for jump and shift and 20 px for the rest. The value stays
            // "Unavailable" because the widget draws keys instead.
            case KEYSTROKES -> { for (int k=0;k<6;k++) { KeyMapping key = switch(k){case 0->mc.options.keyUp;case 1->mc.options.keyLeft;case 2->mc.options.keyDown;case 3->mc.options.keyRight;case 4->mc.options.keyJump;default->mc.options.keyShift;}; String label=key.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT); if(label.equals("SPACE")) label="SPC"; else if(label.contains("SHIFT")) label="SHF"; keyLabels[k]=mc.font.plainSubstrByWidth(label,k>=4?22:20); } }
            // Counts of 128 or more display as "128+".
            case CPS -> { long time=System.nanoTime(); int left=HudInput.count(0,time), right=HudInput.count(1,time); value[id]=(left>=128?"128+":left)+" / "+(right>=128?"128+":right)+" CPS"; detail[id]="Left / right \u00b7 1 second"; }
            case RESOURCE_PACKS -> { List<String> packs = mc.options.resourcePacks; value[id]=packs.size()+" custom packs"; detail[id]=packs.isEmpty()?"Vanilla":packs.getFirst(); }
            case MUSIC -> Music.ensureStarted();
            // The modules below need a player and a world; without them the break leaves the
            // cleared defaults.
            default -> { if (player == null || mc.level == null) break; switch(module){
                case COORDINATES -> { value[id]="X "+player.getBlockX()+"  Z "+player.getBlockZ(); detail[id]="Y "+player.getBlockY()+" \u00b7 "+pretty(mc.level.dimension().identifier().getPath()); }
                // Yaw is rounded to 45-degree steps and wrapped into 0..7: yaw 0 gives South, 90
                // gives West, and -45 wraps to 7, South east.
                case DIRECTION -> { value[id]=DIRECTIONS[Math.floorMod(Math.round(player.getYRot()/45F),8)]; detail[id]="Yaw "+Math.floorMod(Math.round(player.getYRot()),360)+"\u00b0"; }
                case BIOME -> { String b = mc.level.getBiome(player.blockPosition()).unwrapKey().map(k->k.identifier().getPath()).orElse("unknown"); value[id]=pretty(b); detail[id]="Current biome"; }
                // Tick 0 is 06:00: t = 18000 gives (18 + 6) % 24 = 00, and t % 1000 = 500 gives 30
                // minutes.
                case WORLD_TIME -> { long t=Math.floorMod(mc.level.getOverworldClockTime(),24000L); value[id]=String.format(Locale.ROOT,"%02d:%02d",(t/1000+6)%24,t%1000*60/1000); detail[id]="World clock"; }
                case SPEED -> { value[id]=speed<100?String.format(Locale.ROOT,"%.1f blocks/s",speed):"Teleport / too fast"; detail[id]="Horizontal movement"; }
                // A singleplayer server shows "Local" before any latency lookup.
                case PING -> { var pi=mc.getConnection()==null?null:mc.getConnection().getPlayerInfo(player.getUUID()); value[id]=mc.hasSingleplayerServer()?"Local":pi==null?"Unavailable":pi.getLatency()+" ms"; detail[id]="Server latency"; }
                // Each armor slot shows remaining durability, "OK" for undamageable items, or a
                // dash when empty.
                case ARMOR -> { String[] parts=new String[4]; for(int i=0;i<4;i++){ ItemStack s=player.getItemBySlot(ARMOR_SLOTS[i]); parts[i]=s.isEmpty()?"\u2014":s.isDamageableItem()?Integer.toString(s.getMaxDamage()-s.getDamageValue()):"OK"; } value[id]="H "+parts[0]+"  C "+parts[1]; detail[id]="L "+parts[2]+"  B "+parts[3]; }
                case HELD_ITEM -> { ItemStack s=player.getMainHandItem(); value[id]=s.isEmpty()?"Empty hand":s.getHoverName().getString(); detail[id]=s.isDamageableItem()?(s.getMaxDamage()-s.getDamageValue())+" / "+s.getMaxDamage()+" durability":s.isEmpty()?"No item equipped":s.getCount()+" in stack"; }
                // Fills at most three lines with effects in iteration order; the level is
                // amplifier + 1 and the duration converts ticks to seconds.
                case EFFECTS -> { int n=0; for(MobEffectInstance inst:player.getActiveEffects()){ String line=inst.getEffect().value().getDisplayName().getString()+" "+(inst.getAmplifier()+1)+" \u00b7 "+(inst.isInfiniteDuration()?"\u221e":duration(inst.getDuration()/20)); if(n==0)value[id]=line; else if(n==1)detail[id]=line; else if(n==2)extra[id]=line; if(++n==3)break; } if(n==0){value[id]="No active effects";detail[id]="Your status effects";} }
                // Day numbering starts at 1, so clock time 24000 shows Day 2.
                case DAY_COUNTER -> { value[id]="Day "+(Math.floorDiv(mc.level.getOverworldClockTime(),24000L)+1); detail[id]="Server world time"; }
                case SERVER_ADDRESS -> { var s=mc.getConnection()==null?null:mc.getConnection().getServerData(); value[id]=s==null?"Singleplayer":s.ip; detail[id]="Current server"; }
                case VITALS -> { value[id]=Math.round(player.getHealth())+" HP \u00b7 Food "+player.getFoodData().getFoodLevel(); detail[id]=String.format(Locale.ROOT,"Saturation %.1f",player.getFoodData().getSaturationLevel()); }
                default->{}
            }}}
            // Every line is cut to the module width minus 14 px, leaving the 7 px text inset on
            // both sides.
            value[id]=mc.font.plainSubstrByWidth(value[id],module.width-14); detail[id]=mc.font.plainSubstrByWidth(detail[id],module.width-14); extra[id]=mc.font.plainSubstrByWidth(extra[id],module.width-14); }
    }
    /**
     * Turns underscores into spaces and capitalizes the first letter, so "dark_forest" becomes
     * "Dark forest"; empty input gives "Unknown".
     */
    private static String pretty(String value) { if(value.isEmpty()) return "Unknown"; String text=value.replace('_',' '); return Character.toUpperCase(text.charAt(0))+text.substring(1); }
    /**
     * Negative input clamps to 0; 3725 seconds formats as 01:02:05 and 125 as 02:05.
     */
    private static String duration(long seconds) { seconds=Math.max(0,seconds); return seconds>=3600?String.format(Locale.ROOT,"%02d:%02d:%02d",seconds/3600,seconds/60%60,seconds%60):String.format(Locale.ROOT,"%02d:%02d",seconds/60,seconds%60); }
}
