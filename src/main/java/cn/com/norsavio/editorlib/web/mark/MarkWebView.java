/*
 * Turns editor commands into JavaScript calls on the page's NoteMark object and sends each one
 * through the inherited exec, which holds it until the editor page has loaded. Short arguments are
 * escaped with escapeJs and placed inside single-quoted literals, while document content, links,
 * tags and image sources are Base64-encoded and then passed through JsUtils.changeStr. Most
 * methods that need text return silently on null or empty input, so nothing is sent. Getters such
 * as getHTML only trigger the page and return nothing here, since exec discards the script's
 * value.
 */
package cn.com.norsavio.editorlib.web.mark;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;

import cn.com.norsavio.editorlib.utils.JsUtils;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;

/**
 * 富文本之JS API
 */
public class MarkWebView extends MarkWebViewAbstract implements OnMarkListener {

    public MarkWebView(Context context) {
        super(context);
    }

    public MarkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadScript(String src) {
        if (TextUtils.isEmpty(src)) return;

        // escapeJs keeps a quote or line break in src from ending the single-quoted literal early.
        exec("NoteMark.loadScript('" + escapeJs(src) + "');");
    }

    @Override
    public void loadJs(String src, String callback) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(callback)) return;

        // Base64 with NO_WRAP emits only letters, digits, '+', '/' and '=', so the encoded source
        // has no quotes or line breaks; the callback name is escaped instead.
        exec("NoteMark.loadJs('" + JsUtils.changeStr(Base64.encodeToString(src.getBytes(), Base64.NO_WRAP)) + "','" + escapeJs(callback) + "');");
    }

    @Override
    public void create(String theme, String content, String placeholder, String language, int bodyHeight) {
        // Only the theme is required; content, placeholder and language may be empty.
        if (TextUtils.isEmpty(theme)) return;

        // Content is encoded only when non-empty; an empty or null value goes into the script
        // unchanged.
        if (!TextUtils.isEmpty(content)) {
            content = JsUtils.changeStr(Base64.encodeToString(content.getBytes(), Base64.NO_WRAP));
        }

        // bodyHeight is appended as a bare number, so the page receives a numeric argument rather
        // than a string.
        exec("NoteMark.create('" + escapeJs(theme) + "','" + content + "','" + escapeJs(placeholder) + "','" + escapeJs(language) + "'," + bodyHeight + ");");
    }

    @Override
    public void save(String type, String callback, String rootUrl) {
        if (TextUtils.isEmpty(type)) return;

        // Here callback is Base64-encoded rather than escaped, and only when non-empty, while
        // rootUrl goes through escapeJs.
        if (!TextUtils.isEmpty(callback)) {
            callback = JsUtils.changeStr(Base64.encodeToString(callback.getBytes(), Base64.NO_WRAP));
        }

        exec("NoteMark.save('" + escapeJs(type) + "','" + callback + "','" + escapeJs(rootUrl) + "');");
    }

    @Override
    public void setPlaceholder(String text) {
        if (TextUtils.isEmpty(text)) return;

        exec("NoteMark.setPlaceholder('" + escapeJs(text) + "');");
    }

    @Override
    public void setContenteditable(int index) {
        exec("NoteMark.setContenteditable(" + index + ");");
    }

    @Override
    public void setHeight(int height) {
        exec("NoteMark.setHeight(" + height + ");");
    }

    @Override
    public void setBold() {
        exec("NoteMark.setBold();");
    }

    @Override
    public void setItalic() {
        exec("NoteMark.setItalic();");
    }

    @Override
    public void setIndent() {
        exec("NoteMark.setIndent();");
    }

    @Override
    public void setOutdent() {
        exec("NoteMark.setOutdent();");
    }

    /**
     * There is no empty check here, so any align value, including an empty one, is sent.
     */
    @Override
    public void setJustify(String align) {

        exec("NoteMark.setJustify('" + escapeJs(align) + "');");
    }

    @Override
    public void setUnderline() {
        exec("NoteMark.setUnderline();");
    }

    @Override
    public void setStrike() {
        exec("NoteMark.setStrike();");
    }

    @Override
    public void setFontColor(String color) {
        exec("NoteMark.setFontColor('" + escapeJs(color) + "');");
    }

    @Override
    public void setBackgroundColor(String color) {
        exec("NoteMark.setBackgroundColor('" + escapeJs(color) + "');");
    }

    @Override
    public void setFontSize(int size) {
        exec("NoteMark.setFontSize(" + size + ");");
    }

    @Override
    public void setLine() {
        exec("NoteMark.setLine();");
    }

    @Override
    public void setLink(String url, String type) {
        // The URL is required; type is optional and is encoded only when present.
        if (TextUtils.isEmpty(url)) return;

        url = JsUtils.changeStr(Base64.encodeToString(url.getBytes(), Base64.NO_WRAP));

        if (!TextUtils.isEmpty(type)) {
            type = JsUtils.changeStr(Base64.encodeToString(type.getBytes(), Base64.NO_WRAP));
        }

        exec("NoteMark.setLink('" + url + "','" + type + "');");
    }

    @Override
    public void insertTag(String open, String close) {
        // Both the opening and the closing tag must be non-empty, so a half-filled pair is never
        // sent.
        if (TextUtils.isEmpty(open) || TextUtils.isEmpty(close)) return;

        open = JsUtils.changeStr(Base64.encodeToString(open.getBytes(), Base64.NO_WRAP));
        close = JsUtils.changeStr(Base64.encodeToString(close.getBytes(), Base64.NO_WRAP));

        exec("NoteMark.insertTag('" + open + "','" + close + "');");
    }

    @Override
    public void setUnorderedList() {
        exec("NoteMark.setUnorderedList();");
    }

    @Override
    public void setOrderedList() {
        exec("NoteMark.setOrderedList();");
    }

    @Override
    public void setTaskList() {
        exec("NoteMark.setTaskList();");
    }

    @Override
    public void setBlockQuote() {
        exec("NoteMark.setBlockQuote();");
    }

    @Override
    public void insertText(String text) {
        if (TextUtils.isEmpty(text)) return;

        text = JsUtils.changeStr(Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));

        exec("NoteMark.insertText('" + text + "');");
    }

    @Override
    public void insertImage(String src, String key) {
        // The source is Base64-encoded while key is only escaped; both must be non-empty.
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(key)) return;

        src = JsUtils.changeStr(Base64.encodeToString(src.getBytes(), Base64.NO_WRAP));

        exec("NoteMark.insertImage('" + src + "','" + escapeJs(key) + "');");
    }

    @Override
    public void replaceImage(String src, String key) {
        // Same argument handling as insertImage.
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(key)) return;

        src = JsUtils.changeStr(Base64.encodeToString(src.getBytes(), Base64.NO_WRAP));

        exec("NoteMark.replaceImage('" + src + "','" + escapeJs(key) + "');");
    }

    @Override
    public void deleteImage(String src) {
        if (TextUtils.isEmpty(src)) return;

        exec("NoteMark.deleteImage('" + escapeJs(src) + "');");
    }

    @Override
    public void uploadImageProgress(String src, int value) {
        // Progress must lie in 0 to 100 inclusive, so 100 is sent while 101 or -1 is dropped.
        if (TextUtils.isEmpty(src) || value < 0 || value > 100) return;

        exec("NoteMark.uploadImageProgress('" + escapeJs(src) + "'," + value + ");");
    }

    @Override
    public void insertTable(int row, int col) {
        // Both dimensions must be at least 1; a 0 by 3 table is ignored.
        if (row <= 0 || col <= 0) return;

        exec("NoteMark.insertTable(" + row + "," + col + ");");
    }

    @Override
    public void setHTML(String val, int isFocus) {
        // isFocus is appended as a number after the encoded content, the same way setMarkdown
        // does.
        if (TextUtils.isEmpty(val)) return;

        val = JsUtils.changeStr(Base64.encodeToString(val.getBytes(), Base64.NO_WRAP));

        exec("NoteMark.setHTML('" + val + "'," + isFocus + ");");
    }

    @Override
    public void setMarkdown(String val, int isFocus) {
        if (TextUtils.isEmpty(val)) return;

        val = JsUtils.changeStr(Base64.encodeToString(val.getBytes(), Base64.NO_WRAP));

        exec("NoteMark.setMarkdown('" + val + "'," + isFocus + ");");
    }

    @Override
    public void blur() {
        exec("NoteMark.blur();");
    }

    @Override
    public void focus() {
        exec("NoteMark.focus();");
    }

    @Override
    public void getHTML() {
        exec("NoteMark.getHTML();");
    }

    @Override
    public void getMarkdown() {
        exec("NoteMark.getMarkdown();");
    }

    @Override
    public void getJSON() {
        exec("NoteMark.getJSON();");
    }

    @Override
    public void getTEXT() {
        exec("NoteMark.getTEXT();");
    }

    @Override
    public void getMarkTitle(int num) {
        exec("NoteMark.getMarkTitle();");
    }

    @Override
    public void getWordsNumber() {
        exec("NoteMark.getWordsNumber();");
    }

    @Override
    public void getIMGS() {
        exec("NoteMark.getIMGS();");
    }

    @Override
    public void undo() {
        exec("NoteMark.undo();");
    }

    @Override
    public void redo() {
        exec("NoteMark.redo();");
    }

    @Override
    public void setCode() {
        exec("NoteMark.setCode();");
    }

    @Override
    public void setCodeBlock() {
        exec("NoteMark.setCodeBlock();");
    }

    private static String escapeJs(String value) {
        // String.valueOf turns null into the text null, so a null argument is sent as that word
        // rather than throwing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    // U+2028 and U+2029 end lines inside string literals in older JavaScript
                    // engines, so they are escaped along with control characters.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
