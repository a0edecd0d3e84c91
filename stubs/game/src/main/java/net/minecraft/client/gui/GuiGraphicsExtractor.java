// Stand-in for Minecraft 26.3's GuiGraphicsExtractor: paints GUI shapes, text and textures into a BufferedImage.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Draws in GUI pixels, each one guiScale canvas pixels, through the pose matrix and inside the
 * innermost scissor box. Colours are ARGB; text whose alpha byte is 0 is not drawn.
 */
public class GuiGraphicsExtractor {
    private static final java.awt.Font TEXT = textFont();
    private static final Font METRICS = new Font();

    private final BufferedImage canvas;
    private final int guiScale;
    private final Graphics2D g2;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private List<FormattedCharSequence> tooltip;
    private int tooltipX, tooltipY;

    public GuiGraphicsExtractor(BufferedImage canvas, int guiScale) {
        this.canvas = canvas;
        this.guiScale = guiScale;
        g2 = canvas.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** A monospaced face at 9 px, stretched so every glyph advances exactly 6 px. */
    private static java.awt.Font textFont() {
        java.awt.Font base = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
        double advance = base.getStringBounds("M", new FontRenderContext(null, true, true)).getWidth();
        return base.deriveFont(AffineTransform.getScaleInstance(6 / advance, 1));
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return canvas.getWidth() / guiScale;
    }

    public int guiHeight() {
        return canvas.getHeight() / guiScale;
    }

    /** GUI coordinates under the current pose to canvas pixels. */
    private AffineTransform toCanvas() {
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        t.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        return t;
    }

    private Graphics2D begin() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.peek());
        g2.setTransform(toCanvas());
        return g2;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        begin().setColor(new Color(color, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        begin().setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** A one-pixel frame inside the box. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0 || text.isEmpty()) return;
        begin().setFont(TEXT);
        if (shadow) {
            // The shadow is the colour at a quarter brightness, one pixel down and right.
            int dark = color & 0xFF000000 | (color >> 2 & 0x3F3F3F);
            g2.setColor(new Color(dark, true));
            g2.drawString(text, x + 1f, y + 8f);
        }
        g2.setColor(new Color(color, true));
        g2.drawString(text, (float) x, y + 7f);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }

    /**
     * Draws the region (u, v, uWidth, vHeight) of a texture that is texWidth x texHeight texels
     * into the box (x, y, width, height). A texture that is not registered draws nothing.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int texWidth, int texHeight) {
        DynamicTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (tex == null) return;
        BufferedImage image = tex.getPixels().image();
        float sx = image.getWidth() / (float) texWidth, sy = image.getHeight() / (float) texHeight;
        begin().drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
    }

    /** A 16x16 placeholder tile with the first letter of the item's name. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        String name = stack.getHoverName().getString();
        fill(x + 1, y + 1, x + 15, y + 15, Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.45f, 0.65f));
        outline(x + 1, y + 1, 14, 14, 0xFF1A1A1A);
        if (!name.isEmpty()) text(METRICS, name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), x + 5, y + 4, 0xFFFFFFFF, true);
    }

    /** Limits drawing to the box (under the current pose) and to every box enabled before it. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle2D r = toCanvas().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds2D();
        int left = (int) Math.round(r.getMinX()), top = (int) Math.round(r.getMinY());
        Rectangle box = new Rectangle(left, top, (int) Math.round(r.getMaxX()) - left, (int) Math.round(r.getMaxY()) - top);
        Rectangle outer = scissors.peek();
        if (outer != null) box = box.intersection(outer);
        scissors.push(box.isEmpty() ? new Rectangle() : box);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Shows a tooltip beside the mouse once the screen is drawn (see {@link #extractTooltip()}). */
    public void deferTooltip(Component text, int mouseX, int mouseY) {
        tooltip = METRICS.split(text, 170);
        tooltipX = mouseX;
        tooltipY = mouseY;
    }

    /** Draws the deferred tooltip, if any, above everything else. */
    public void extractTooltip() {
        if (tooltip == null) return;
        int w = 0;
        for (FormattedCharSequence line : tooltip) w = Math.max(w, METRICS.width(line));
        int h = tooltip.size() * 10 - 2;
        int x = tooltipX + 12 + w + 4 > guiWidth() ? Math.max(4, tooltipX - 16 - w) : tooltipX + 12;
        int y = Math.max(4, Math.min(tooltipY - 12, guiHeight() - h - 4));
        pose.pushMatrix().identity();
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        outline(x - 3, y - 3, w + 6, h + 6, 0x805028FF);
        for (int i = 0; i < tooltip.size(); i++) text(METRICS, tooltip.get(i), x, y + i * 10, 0xFFFFFFFF, true);
        pose.popMatrix();
        tooltip = null;
    }
}
