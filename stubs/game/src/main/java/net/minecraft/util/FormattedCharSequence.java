// Stand-in for Minecraft 26.3's FormattedCharSequence: one laid-out line of text, as Font.split makes it.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of the line. */
    String text();
}
