package ru.ip.server.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Russian Cyrillic to Latin letters, used to turn a name typed in Russian into an identifier.
 */
public class TranslitUtils {

    private static final String[][] LETTERS = {
            {"а", "a"}, {"б", "b"}, {"в", "v"}, {"г", "g"}, {"д", "d"}, {"е", "e"}, {"ё", "e"},
            {"ж", "zh"}, {"з", "z"}, {"и", "i"}, {"й", "y"}, {"к", "k"}, {"л", "l"}, {"м", "m"},
            {"н", "n"}, {"о", "o"}, {"п", "p"}, {"р", "r"}, {"с", "s"}, {"т", "t"}, {"у", "u"},
            {"ф", "f"}, {"х", "kh"}, {"ц", "ts"}, {"ч", "ch"}, {"ш", "sh"}, {"щ", "shch"},
            {"ъ", ""}, {"ы", "y"}, {"ь", ""}, {"э", "e"}, {"ю", "yu"}, {"я", "ya"}};

    private static final Map<Character, String> LETTER_MAP = new HashMap<>();

    static {
        for (String[] letter : LETTERS) {
            char cyrillic = letter[0].charAt(0);
            String latin = letter[1];
            LETTER_MAP.put(cyrillic, latin);
            // A capital gives a capitalised Latin part: "Ж" becomes "Zh", "Щ" becomes "Shch".
            LETTER_MAP.put(Character.toUpperCase(cyrillic),
                    latin.isEmpty() ? latin : Character.toUpperCase(latin.charAt(0)) + latin.substring(1));
        }
    }

    private TranslitUtils() {
    }

    /**
     * Replaces each Russian letter by its Latin spelling and keeps every other character, e.g.
     * "Щука и ёж 1" becomes "Shchuka i ezh 1". The hard and soft signs are dropped. Null gives
     * null.
     */
    public static String toTranslit(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            String latin = LETTER_MAP.get(ch);
            sb.append(latin != null ? latin : String.valueOf(ch));
        }
        return sb.toString();
    }
}
