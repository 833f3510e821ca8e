/*
 * Detects Chinese text by looking for any character in the basic CJK unified ideographs range.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.regex.Pattern;

/**
 * 文本帮助类
 */
public class TextHelper {

    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * 是否包含中文
     */
    public static boolean containChinese(String text) {
        // Null gives false; a single matching character anywhere is enough.
        return text != null && CHINESE.matcher(text).find();
    }
}
