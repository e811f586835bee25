// Stand-in for Bukkit's colour codes: '&' codes to the '§' codes a client shows, and back to plain text.
package org.bukkit;

public final class ChatColor {
    private static final String CODES = "0123456789abcdefklmnor";

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder out = new StringBuilder(textToTranslate.length());
        for (int i = 0; i < textToTranslate.length(); i++) {
            char c = textToTranslate.charAt(i);
            boolean code = c == altColorChar && i + 1 < textToTranslate.length()
                    && CODES.indexOf(Character.toLowerCase(textToTranslate.charAt(i + 1))) >= 0;
            out.append(code ? '§' : c);
        }
        return out.toString();
    }

    public static String stripColor(String input) {
        return input.replaceAll("(?i)§[0-9a-fk-or]", "");
    }
}
