/*
 * Turns an HTML fragment into plain text by regex passes applied in order: script and style blocks
 * are removed with their content, then every remaining tag, then all whitespace, after which
 * &nbsp; becomes a space and control or format characters are dropped.
 */
package cn.com.jalranix.lib.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * html文本去除标签
 */
public class HtmlUtils {
    public static String HtmlToStr(String inputString) {
        // Null or empty input yields an empty string.
        String htmlStr = TextUtils.isEmpty(inputString) ? "" : inputString; //含html标签的字符串
        Pattern p_script;
        Matcher m_script;
        Pattern p_style;
        Matcher m_style;
        Pattern p_html;
        Matcher m_html;
        Pattern p_blank;
        Matcher m_blank;

        String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; //定义script的正则表达式
        String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; //定义style的正则表达式
        String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式
        // Removes every whitespace character, including spaces between words, so '<p>Hi
        // <b>you</b></p>' ends up as 'Hiyou'.
        String regEx_blank = "\\s*|\t|\r|\n";//定义空格回车换行符
        p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
        m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll(""); //过滤script标签
        p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
        m_style = p_style.matcher(htmlStr);
        htmlStr = m_style.replaceAll(""); //过滤style标签
        p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
        m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll(""); //过滤html标签
        p_blank = Pattern.compile(regEx_blank);
        m_blank = p_blank.matcher(htmlStr);
        htmlStr = m_blank.replaceAll(""); //过滤空格回车标签
        htmlStr = htmlStr.replace("&nbsp;", " ");
        htmlStr = htmlStr.replaceAll("\\p{C}", "");//去除不可见的控制字符
        return htmlStr;// 返回文本字符串
    }
}
