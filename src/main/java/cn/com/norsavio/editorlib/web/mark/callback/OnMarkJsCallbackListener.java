/*
 * Declares the callbacks MarkJsCallbackReceiver invokes on its Handler's thread, one for each
 * recognised tag, with payloads already parsed into beans, lists, numbers or booleans.
 */
package cn.com.norsavio.editorlib.web.mark.callback;

import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.bean.SaveDataBean;
import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;

import java.util.List;

public interface OnMarkJsCallbackListener {
    void OnLoaded(boolean loadMark);
    void OnLoadjsed(JsUrlBean jsUrlBean);
    void OnMarkData(String data);
    void OnHtmlData(String data);
    void OnJsonData(String data);
    void OnTextData(String data);
    void OnTitleData(String data);
    /**
     * data is null when the save payload was empty.
     */
    void OnSaveData(SaveDataBean data);
    void OnMarkImgsData(String data);
    void OnMarkStyles(List<StyleBean> markStyles);
    void OnWordsNumber(int number);
    void OnMarkFocus(boolean focus);
    void OnMarkBlur(boolean blur);
    void OnRendererCrash();
    /**
     * Receives true unless the page sent "false".
     */
    void OnMarkEditStatus(Boolean blue);
}
