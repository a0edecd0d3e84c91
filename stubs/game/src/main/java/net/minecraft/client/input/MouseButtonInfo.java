// Stand-in for Minecraft 26.3's MouseButtonInfo: which mouse button, with GLFW modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
