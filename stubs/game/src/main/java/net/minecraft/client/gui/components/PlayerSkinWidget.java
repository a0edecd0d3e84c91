// Stand-in for Minecraft 26.3's PlayerSkinWidget: a flat front/back view of a player's skin that turns when dragged.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerSkinWidget extends AbstractWidget {
    // Each part: x, y, width, height on a 16x32 front view, then the skin texels of its front and
    // back faces. The hat layer comes last so it covers the head.
    private static final int[][] WIDE = {
            {4, 0, 8, 8, 8, 8, 24, 8}, {4, 8, 8, 12, 20, 20, 32, 20},
            {0, 8, 4, 12, 44, 20, 52, 20}, {12, 8, 4, 12, 36, 52, 44, 52},
            {4, 20, 4, 12, 4, 20, 12, 20}, {8, 20, 4, 12, 20, 52, 28, 52}, {4, 0, 8, 8, 40, 8, 56, 8}};
    private static final int[][] SLIM = {
            WIDE[0], WIDE[1], {1, 8, 3, 12, 44, 20, 51, 20}, {12, 8, 3, 12, 36, 52, 43, 52}, WIDE[4], WIDE[5], WIDE[6]};

    private final Supplier<PlayerSkin> skin;
    private float yaw;

    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.literal(""));
        this.skin = skin;
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        yaw += (float) dx * 2.5f;
    }

    /** Draws the skin's body texture; a skin whose texture is not registered shows as a grey figure. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        PlayerSkin s = skin.get();
        Identifier id = s.body().texturePath();
        DynamicTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        float turn = (float) Math.cos(Math.toRadians(yaw));
        float scale = Math.min(width / 16f, height / 32f) * 0.9f;
        g.pose().pushMatrix();
        g.pose().translate(getX() + width / 2f, getY() + height / 2f);
        g.pose().scale(scale * Math.max(0.05f, Math.abs(turn)), scale);
        g.pose().translate(-8, -16);
        boolean back = turn < 0;
        for (int[] p : s.model() == PlayerModelType.SLIM ? SLIM : WIDE) {
            // Seen from behind, the player's left and right change sides.
            int x = back ? 16 - p[0] - p[2] : p[0];
            if (texture == null) {
                g.fill(x, p[1], x + p[2], p[1] + p[3], 0xFF8C8C8C);
            } else {
                g.blit(RenderPipelines.GUI_TEXTURED, id, x, p[1], p[back ? 6 : 4], p[back ? 7 : 5], p[2], p[3],
                        p[2], p[3], texture.getPixels().getWidth(), texture.getPixels().getHeight());
            }
        }
        g.pose().popMatrix();
    }
}
