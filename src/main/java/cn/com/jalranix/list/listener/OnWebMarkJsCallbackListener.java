/*
 * Adapter for the editor library's mark callback interface in which each method shown has an empty
 * body. Subclasses override only the events they care about, such as JSON, HTML or text data, word
 * counts, load status, focus and blur changes or renderer crashes, and inherit silence for the
 * rest.
 */
package cn.com.jalranix.list.listener;

import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.bean.SaveDataBean;
import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;

import java.util.List;

/**
 * Not abstract, so it can also be created directly as a do-nothing listener; overrides need not
 * call super because the inherited bodies do nothing.
 */
public class OnWebMarkJsCallbackListener implements OnMarkJsCallbackListener {

    public void OnJsonData(String jsonData) {
    }

    public void OnHtmlData(String htmlData) {

    }

    public void OnMarkData(String markData) {

    }

    public void OnMarkStyles(List<StyleBean> styles) {

    }

    public void OnLoadjsed(JsUrlBean jsUrlBean) {

    }

    public void OnRendererCrash() {

    }

    public void OnTextData(String text) {

    }

    public void OnWordsNumber(int number) {

    }

    public void OnLoaded(boolean loaded) {

    }

    public void OnTitleData(String title) {

    }

    public void OnMarkFocus(boolean flag) {

    }

    public void OnMarkImgsData(String imgsData) {

    }

    public void OnSaveData(SaveDataBean markBean) {

    }

    public void OnMarkBlur(boolean flag) {

    }

    public void OnMarkEditStatus(Boolean flag) {

    }
}
