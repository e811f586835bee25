// Stand-in for the game's text style: one colour and any formats.
package net.minecraft.network.chat;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(EnumSet.noneOf(ChatFormatting.class));

    private final EnumSet<ChatFormatting> formats;

    private Style(EnumSet<ChatFormatting> formats) {
        this.formats = formats;
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        EnumSet<ChatFormatting> next = EnumSet.copyOf(formats);
        if (format.isColor()) next.removeIf(ChatFormatting::isColor);
        next.add(format);
        return new Style(next);
    }
}
