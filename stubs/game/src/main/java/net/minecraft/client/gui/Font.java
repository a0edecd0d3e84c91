// Stand-in for Minecraft 26.3's Font: text metrics with a fixed 6 px advance and 9 px lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return 6 * text.codePointCount(0, text.length());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth / 6));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text at spaces (and line breaks) into lines of at most maxWidth; over-long words are cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int max = Math.max(6, maxWidth);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= max) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(sequence(line));
                while (width(word) > max) {
                    String head = plainSubstrByWidth(word, max);
                    lines.add(sequence(head));
                    word = word.substring(head.length());
                }
                line = word;
            }
            lines.add(sequence(line));
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String text) {
        return () -> text;
    }
}
