package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Собрание методов для работы с HashTag.
 */
public class HashTagUtils {

    /**
     * The tag must start the text or follow whitespace or punctuation other than '/', so "a#b" and
     * "x/#y" give no tag while "(#y" does; group 1 holds the tag with '#'.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");

    private HashTagUtils() {
    }

    /**
     * Находит в текстовой строке хэштэги формата #Тэг-Номер1Номер2.
     *
     * @param inpText Входной текст
     * @return Список с найденными хэштэгами (без символа #)
     */
    public static List<String> getHashTags(String inpText) {

        List<String> tagList = new ArrayList<>();

        // A null inpText is not checked and fails here.
        Matcher matcher = TAG_PATTERN.matcher(inpText);
        while (matcher.find()) {
            String matchedTag = matcher.group(1);
            // Drops the leading '#', which group 1 always contains.
            tagList.add(matchedTag.substring(1, matchedTag.length()));
        }

        return tagList;
    }

    public static String makeHashTag(String tag) {
        return "#" + tag;
    }

}
