/*
 * Bridges messages from the editor's JavaScript into Java: the page calls executeCallback with a
 * tag and a string payload, the call is re-posted through a Handler, and on that Handler's thread
 * the tag picks how the payload is parsed before one method of the registered
 * OnMarkJsCallbackListener is invoked. The payload may be read as a JSON object, a JSON array, an
 * integer, boolean text or a raw string. One shared instance comes from create(), and a listener
 * must be set before messages arrive, because messages received with no listener are dropped, not
 * queued. Unknown tags and payloads that fail to parse produce no callback.
 */
package cn.com.norsavio.editorlib.web.mark.callback;

import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.bean.SaveDataBean;
import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkJsCallbackReceiver {
    /**
     * Built lazily by create() and then handed to every later caller, so all callers share one
     * listener slot and one Handler.
     */
    private static MarkJsCallbackReceiver markJsCallbackReceiver;
    private OnMarkJsCallbackListener onMarkJsCallbackListener;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the first create() call
     * must happen on a thread that has a Looper (Android throws otherwise), and every listener
     * call is delivered on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Replaces any earlier listener; passing null makes executeCallback ignore every later
     * message.
     */
    public void setOnMarkJsCallbackListener(OnMarkJsCallbackListener onMarkJsCallbackListener) {
        this.onMarkJsCallbackListener = onMarkJsCallbackListener;
    }

    /**
     * Returns the same instance on every call once it exists, so setting a listener through one
     * caller affects all of them.
     */
    public static MarkJsCallbackReceiver create() {
        if (null == markJsCallbackReceiver) {
            markJsCallbackReceiver = new MarkJsCallbackReceiver();
        }
        return markJsCallbackReceiver;
    }

    /**
     * Tags are compared after tag.toUpperCase(), so the page may send them in any letter case; for
     * example "loaded" matches LOADED.
     */
    private static final String LOADJSED = "LOADJSED"; //js加载完成
    private static final String LOADED = "LOADED"; //markdownEditor加载完成
    private static final String MARKDATA = "MARKDATA"; //markdown
    private static final String HTMLDATA = "HTMLDATA"; //html
    private static final String JSONDATA = "JSONDATA"; //json
    private static final String TEXTDATA = "TEXTDATA"; //text
    private static final String TITLEDATA = "TITLEDATA"; //title
    private static final String SAVEDATA = "SAVEDATA"; //保存数据
    private static final String MARKIMGSDATA = "MARKIMGSDATA"; //图片列表
    private static final String MARKSTYLES = "MARKSTYLES"; //当前光标所在位置样式
    private static final String WORDSNUMBER = "WORDSNUMBER"; //字符数量
    private static final String MARKFOCUS = "MARKFOCUS"; //获取焦点
    private static final String MARKBLUR = "MARKBLUR"; //失去焦点
    public static final String RENDERERCRASH = "RENDERERCRASH"; //进程挂了
    public static final String MARKEDITSTATUS = "MARKEDITSTATUS"; //获取编辑状态

    /**
     * WebView calls JavascriptInterface methods on its own background thread, so the work is
     * posted to the Handler and parsing and listener calls happen there; an empty tag or a missing
     * listener returns at once and the message is lost.
     */
    @JavascriptInterface
    public void executeCallback(final String tag, final String params) {
        if (!TextUtils.isEmpty(tag)
                && null != onMarkJsCallbackListener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from parsing or from the listener ends only this message, and
                    // nothing is reported back to the page.
                    try {
                        switch (tag.toUpperCase()) {
                            case LOADJSED: {
                                // An empty payload sends no OnLoadjsed at all, while a payload
                                // like {"tag":"x"} yields a bean whose loaded field keeps its
                                // default.
                                if (!TextUtils.isEmpty(params)) {
                                    JSONObject jsonObject = new JSONObject(params);
                                    JsUrlBean jsUrlBean = new JsUrlBean();
                                    if (jsonObject.has("tag")) {
                                        jsUrlBean.setTag(jsonObject.getString("tag"));
                                    }
                                    if (jsonObject.has("loaded")) {
                                        jsUrlBean.setLoaded(jsonObject.getBoolean("loaded"));
                                    }
                                    onMarkJsCallbackListener.OnLoadjsed(jsUrlBean);
                                }
                            }
                            break;
                            case LOADED: {
                                // Case-insensitive check: "TRUE" gives true, while null, empty or
                                // any other text such as "1" gives false.
                                if (!TextUtils.isEmpty(params) && params.toLowerCase().equals("true")) {
                                    onMarkJsCallbackListener.OnLoaded(true);
                                } else {
                                    onMarkJsCallbackListener.OnLoaded(false);
                                }
                            }
                            break;
                            case MARKDATA: {
                                // A null or empty payload becomes "", so for this tag and the next
                                // four string tags the listener never receives null.
                                onMarkJsCallbackListener.OnMarkData(!TextUtils.isEmpty(params) ? params : "");
                            }
                            break;
                            case HTMLDATA: {
                                onMarkJsCallbackListener.OnHtmlData(!TextUtils.isEmpty(params) ? params : "");
                            }
                            break;
                            case JSONDATA: {
                                onMarkJsCallbackListener.OnJsonData(!TextUtils.isEmpty(params) ? params : "");
                            }
                            break;
                            case TEXTDATA: {
                                onMarkJsCallbackListener.OnTextData(!TextUtils.isEmpty(params) ? params : "");
                            }
                            break;
                            case TITLEDATA: {
                                onMarkJsCallbackListener.OnTitleData(!TextUtils.isEmpty(params) ? params : "");
                            }
                            break;
                            case SAVEDATA: {
                                // With an empty payload the listener gets null, not an empty bean,
                                // and any key absent from the JSON leaves that bean field unset.
                                if (!TextUtils.isEmpty(params)) {
                                    JSONObject jsonObject = new JSONObject(params);
                                    SaveDataBean saveDataBean = new SaveDataBean();
                                    if (jsonObject.has("contentType")) {
                                        saveDataBean.setContentType(jsonObject.getString("contentType"));
                                    }
                                    if (jsonObject.has("value")) {
                                        saveDataBean.setValue(jsonObject.getString("value"));
                                    }
                                    onMarkJsCallbackListener.OnSaveData(saveDataBean);
                                } else {
                                    onMarkJsCallbackListener.OnSaveData(null);
                                }
                            }
                            break;
                            case MARKIMGSDATA: {
                                // Unlike the other text tags, the payload is forwarded as
                                // received, so it may be null or empty.
                                onMarkJsCallbackListener.OnMarkImgsData(params);
                            }
                            break;
                            case MARKSTYLES: {
                                // The payload must be a JSON array of objects such as
                                // [{"name":"x","value":"y"}]; "[]" yields an empty list, an empty
                                // payload yields null, and an element that is not an object makes
                                // getJSONObject throw, which drops the whole message.
                                if (!TextUtils.isEmpty(params)) {
                                    List<StyleBean> styles = new ArrayList<>();
                                    JSONArray jsonArray = new JSONArray(params);
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0, len = jsonArray.length(); i < len; i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            if (null != jsonObject) {
                                                StyleBean styleBean = new StyleBean();
                                                if (jsonObject.has("name")) {
                                                    styleBean.setName(jsonObject.getString("name"));
                                                }
                                                if (jsonObject.has("value")) {
                                                    styleBean.setValue(jsonObject.getString("value"));
                                                }
                                                styles.add(styleBean);
                                            }
                                        }
                                    }
                                    onMarkJsCallbackListener.OnMarkStyles(styles);
                                } else {
                                    onMarkJsCallbackListener.OnMarkStyles(null);
                                }
                            }
                            break;
                            case WORDSNUMBER: {
                                // Integer.parseInt accepts only plain decimal text: "128" reports
                                // 128, while "12.5" or a value beyond int range throws and is
                                // swallowed by the catch, and an empty payload reports nothing.
                                if (!TextUtils.isEmpty(params)) {
                                    onMarkJsCallbackListener.OnWordsNumber(Integer.parseInt(params));
                                }
                            }
                            break;
                            case MARKFOCUS: {
                                // Only a "true" payload (any case) fires OnMarkFocus; any other
                                // value is ignored, not reported as false, and MARKBLUR below
                                // works the same way.
                                if (!TextUtils.isEmpty(params) && params.toLowerCase().equals("true")) {
                                    onMarkJsCallbackListener.OnMarkFocus(true);
                                }
                            }
                            break;
                            case MARKBLUR: {
                                if (!TextUtils.isEmpty(params) && params.toLowerCase().equals("true")) {
                                    onMarkJsCallbackListener.OnMarkBlur(true);
                                }
                            }
                            break;
                            // The payload is not read; the tag alone triggers the callback.
                            case RENDERERCRASH: {
                                onMarkJsCallbackListener.OnRendererCrash();
                            }
                            break;
                            case MARKEDITSTATUS: {
                                // Editable unless the page explicitly reports "false"
                                boolean blue = TextUtils.isEmpty(params)
                                        || !params.toLowerCase().equals("false");
                                // Examples: null, "" or "yes" give true, and "FALSE" gives false.
                                onMarkJsCallbackListener.OnMarkEditStatus(blue);
                            }
                            break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
