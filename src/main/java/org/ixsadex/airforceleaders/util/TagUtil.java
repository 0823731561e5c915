/*
 * Shortens strings: trim cuts to a length and getShortTag abbreviates dotted names.
 */
package org.ixsadex.airforceleaders.util;

public class TagUtil {

    /**
     * Returns the first len characters, or the whole tag when shorter; trim("abc", 2) gives "ab".
     */
    public static String trim(String tag, int len) {
        if (tag.length() == 0) {
            return tag;
        }
        return tag.substring(0, Math.min(len, tag.length()));
    }

    /**
     * Cuts every dot-separated part but the last to two characters: "org.ixsadex.Foo" gives
     * "or.ce.Foo".
     */
    public static String getShortTag(String tag) {

        String[] words = tag.split("\\.");

        String shortTag = "";

        for (int i = 0; i < words.length; i++) {
            // Parts are trimmed first, so spaces around dots do not count toward the two kept
            // characters.
            String word = words[i].trim();
            if (i < words.length - 1) {
                shortTag += trim(word, 2) + ".";
            } else {
                shortTag += word;
            }
        }

        shortTag = shortTag.trim();

        return shortTag;
    }
}
