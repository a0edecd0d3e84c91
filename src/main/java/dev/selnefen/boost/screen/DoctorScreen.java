/*
 * Shows Doctor.run findings as a scrolling list of wrapped, colour-coded text rows, with
 * Doctor.summary lines drawn above it. init flattens each finding into title lines, advice lines
 * and a blank spacer row, and records contentHeight at 10 px per row. mouseScrolled clamps scroll
 * against that height, and rendering draws only rows inside the band from 46 to height - 36.
 * Findings are gathered afresh each time init runs.
 */
package dev.selnefen.boost.screen;

import dev.selnefen.boost.doctor.Doctor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Scrollable findings list from {@link Doctor}: plain-language problems and tips
 * about where the FPS is going, plus the "copy Java arguments" button.
 */
public final class DoctorScreen extends Screen {

    /**
     * ARGB title colours per severity; advice lines use a fixed light grey instead.
     */
    private static final int PROBLEM = 0xFFFF6B6B;
    private static final int TIP = 0xFFFFD24D;
    private static final int INFO = 0xFF9FD8FF;

    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    private int scroll;
    private int contentHeight;

    private record Row(FormattedCharSequence text, int color) {
    }

    public DoctorScreen(Screen parent) {
        super(Component.literal("Doctor: why is my game slow?"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so rows must be cleared or each finding would be listed
        // twice.
        rows.clear();
        // Text wraps at most 360 px wide; the render method repeats this formula to centre the
        // column at the same x.
        int wrap = Math.min(360, width - 40);
        for (Doctor.Finding f : Doctor.run()) {
            int color = switch (f.severity()) {
                case PROBLEM -> PROBLEM;
                case TIP -> TIP;
                case INFO -> INFO;
            };
            String tag = switch (f.severity()) {
                case PROBLEM -> "[Fix] ";
                case TIP -> "[Tip] ";
                case INFO -> "[Info] ";
            };
            // The severity tag is prepended before wrapping, so it appears only on the first title
            // line.
            for (FormattedCharSequence line : font.split(Component.literal(tag + f.title()), wrap)) {
                rows.add(new Row(line, color));
            }
            for (FormattedCharSequence line : font.split(Component.literal(f.advice()), wrap)) {
                rows.add(new Row(line, 0xFFE0E0E0));
            }
            // An empty row with colour 0 leaves a 10 px gap between findings.
            rows.add(new Row(FormattedCharSequence.EMPTY, 0));
        }
        // Each row is 10 px, so 25 rows give a contentHeight of 250.
        contentHeight = rows.size() * 10;

        int bw = 150;
        addRenderableWidget(Button.builder(Component.literal("Copy Java arguments"), b -> {
                    minecraft.keyboardHandler.setClipboard(Doctor.recommendedJvmArgs());
                    // The label stays "Copied!" until the screen is rebuilt.
                    b.setMessage(Component.literal("Copied!"));
                })
                .tooltip(Tooltip.create(Component.literal(
                        "Paste these into your launcher's JVM / Java arguments box:\n" + Doctor.recommendedJvmArgs())))
                .bounds(width / 2 - bw - 4, height - 28, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(width / 2 + 4, height - 28, bw, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The visible band matches the render method's 46..height-36 range, i.e. height - 82. At
        // height 240 that is 158, so 250 px of content allows scrolling up to 92.
        int visible = (height - 36) - 46;
        // Each wheel notch moves 12 px; a positive scrollY (wheel up) lowers scroll toward 0, and
        // the result is clamped to 0..max(0, contentHeight - visible).
        scroll = (int) Math.max(0, Math.min(Math.max(0, contentHeight - visible), scroll - scrollY * 12));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        // Summary lines under the title.
        List<String> summary = Doctor.summary();
        for (int i = 0; i < summary.size(); i++) {
            // Summary lines are cut to fit width - 16 rather than wrapped, so a long line loses
            // its end.
            String s = font.plainSubstrByWidth(summary.get(i), width - 16);
            g.centeredText(font, s, width / 2, 20 + i * 10, 0xFFA0A0A0);
        }
        int top = 46;
        int bottom = height - 36;
        int x = (width - Math.min(360, width - 40)) / 2;
        int y = top - scroll;
        for (Row row : rows) {
            // A row is drawn only when it fits fully in the band, with 2 px slack above the top,
            // so rows half scrolled out are skipped rather than clipped.
            if (y >= top - 2 && y + 9 <= bottom) {
                g.text(font, row.text(), x, y, row.color(), true);
            }
            y += 10;
        }
    }

    @Override
    public void onClose() {
        // Nothing is saved here because this screen changes no config.
        minecraft.gui.setScreen(parent);
    }
}
