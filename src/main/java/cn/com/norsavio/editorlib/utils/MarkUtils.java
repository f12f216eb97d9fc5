/*
 * Markdown helpers. One lists the inline images in order; the other reduces the content to plain
 * text for text moderation. Both return an empty result for null or empty input, without running
 * any pattern.
 */
package cn.com.norsavio.editorlib.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * markdown内容处理
 */
public class MarkUtils {
    // ![key](src)：编辑器插入图片时 alt 为图片key（文件名）
    private static final Pattern IMG_PATTERN = Pattern.compile("!\\[(.*?)\\]\\((.*?)\\)");
    /**
     * Also matches the "[alt](src)" part of an image, so getText strips images before it applies
     * this pattern.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[(.*?)\\]\\((.*?)\\)");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
    /**
     * Multiline, anchored at the start of a line after optional spaces. In order, it matches
     * headings "## ", quotes ">", task items "- [x] ", bullets, numbered items "1. ", rules "---"
     * or "***" on a line of their own, and code fences "```lang" with the rest of that line.
     */
    private static final Pattern LINE_MARK_PATTERN = Pattern.compile("(?m)^[ \\t]*(#{1,6}[ \\t]+|>[ \\t]*|[-*+][ \\t]+\\[[ xX]\\][ \\t]+|[-*+][ \\t]+|\\d+\\.[ \\t]+|[-*_]{3,}[ \\t]*$|```.*$)");
    /**
     * Removes only the markers. Single underscores and bracket text stay, so "**a**_b" becomes
     * "a_b".
     */
    private static final Pattern INLINE_MARK_PATTERN = Pattern.compile("\\*\\*|__|~~|`|\\*");

    /**
     * 取出markdown中的图片，按出现顺序：0 整个图片标记，1 图片key（alt），2 图片地址（src）。
     * flag：处理每张图片的调用方传true，只计数的传false，两者结果相同
     */
    public static List<Map<Integer, String>> getImgs(String markdown, boolean flag) {
        List<Map<Integer, String>> imgs = new ArrayList<>();
        if (TextUtils.isEmpty(markdown)) return imgs;
        Matcher matcher = IMG_PATTERN.matcher(markdown);
        while (matcher.find()) {
            Map<Integer, String> map = new HashMap<>();
            map.put(0, matcher.group(0));
            map.put(1, matcher.group(1));
            map.put(2, matcher.group(2));
            imgs.add(map);
        }
        return imgs;
    }

    /**
     * markdown转纯文本（去掉图片、链接地址、HTML标签和markdown标记），用于文本审核
     */
    public static String getText(String markdown) {
        if (TextUtils.isEmpty(markdown)) return "";
        String text = IMG_PATTERN.matcher(markdown).replaceAll("");
        text = LINK_PATTERN.matcher(text).replaceAll("$1");
        text = TAG_PATTERN.matcher(text).replaceAll("");
        // Line markers are removed before inline ones. Otherwise the "*" alternative would remove
        // bullet and rule stars piece by piece, before the line pattern could match them as whole
        // markers. Example: "## **Hi** [site](u)" becomes "## **Hi** site", then "**Hi** site",
        // then "Hi site".
        text = LINE_MARK_PATTERN.matcher(text).replaceAll("");
        text = INLINE_MARK_PATTERN.matcher(text).replaceAll("");
        return text.trim();
    }
}
