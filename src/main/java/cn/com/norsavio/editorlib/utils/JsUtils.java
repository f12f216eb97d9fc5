/*
 * Passes page parameters through for mark.html, turning null into "".
 */
package cn.com.norsavio.editorlib.utils;

/**
 * 传给页面（mark.html）的参数处理
 */
public class JsUtils {

    /**
     * MarkWebView把参数先转成Base64（NO_WRAP）再放进单引号里：Base64的字符（A-Z a-z 0-9 + / =）
     * 不会截断JS字符串，mark.html按普通Base64解码，所以原样返回，null返回""
     */
    public static String changeStr(String str) {
        return str == null ? "" : str;
    }
}
