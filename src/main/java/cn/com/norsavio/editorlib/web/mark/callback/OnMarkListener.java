/*
 * Declares the commands for driving the web editor: setting and inserting content, text formatting
 * toggles, image and table handling, focus, undo and redo, and setup through create and teardown
 * through destroy. Every method returns void, so the get methods hand no data back through this
 * interface itself.
 */
package cn.com.norsavio.editorlib.web.mark.callback;

public interface OnMarkListener {
    void setMarkdown(String markdown, int type);
    void setHTML(String html, int type);
    void insertTag(String downUrl, String downText);
    void loadScript(String url);
    void loadJs(String url, String tag);
    void setContenteditable(int status);
    void insertText(String text);
    /**
     * These four getters and getIMGS, getWordsNumber and getMarkTitle return nothing, so callers
     * cannot read a result from the call.
     */
    void getMarkdown();
    void getHTML();
    void getJSON();
    void getTEXT();
    void create(String placeholder, String content, String token, String backgroundColor, int height);
    void setFontSize(int fontSize);
    void setHeight(int height);
    void setPlaceholder(String placeholder);
    void setBackgroundColor(String backgroundColor);
    void setJustify(String justify);
    void setLink(String url, String title);
    void getMarkTitle(int atagSN);
    void setFontColor(String color);
    void save(String filename, String content, String contentType);
    void insertImage(String file, String url);
    void uploadImageProgress(String progress, int status);
    void deleteImage(String url);
    void replaceImage(String oldUrl, String newUrl);
    void getIMGS();
    void insertTable(int columns, int rows);
    void getWordsNumber();
    void focus();
    void blur();
    void undo();
    void redo();
    void setBold();
    void setItalic();
    void setStrike();
    void setUnderline();
    void setBlockQuote();
    void setCode();
    void setCodeBlock();
    void setIndent();
    void setOutdent();
    void setOrderedList();
    void setUnorderedList();
    void setTaskList();
    void setLine();
    void destroy();
}
