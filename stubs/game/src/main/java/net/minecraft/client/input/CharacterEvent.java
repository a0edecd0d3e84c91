// Stand-in for Minecraft 26.3's CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    /** Printable characters only: no control characters. */
    public boolean isAllowedChatCharacter() {
        return Character.isValidCodePoint(codepoint) && !Character.isISOControl(codepoint);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
