/*
 * Builds Android input filters that show a toast when typed text is limited or rejected: the
 * length filter still lets LengthFilter trim the input, while the rename filter drops any
 * insertion containing one of ` \ / : * ? " < > |.
 */
package cn.com.jalranix.lib.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilterUtils {
    public static InputFilter getLengthFilter(final Context context, int maxSize){
        return new InputFilter.LengthFilter(maxSize) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { // dstart: 将要插入点的index
                // Room left is max minus the length kept after replacing dend-dstart chars: with
                // max 10, 10 chars present and typing at the end, the room is 0, so the toast
                // shows and super returns an empty result.
                if (getMax() - (dest.length() - (dend - dstart)) <= 0) { // source: 要添加进来的字符串
                    ToastUtils.show(context, "输入内容限制" + getMax() + "字以内");
                }
                return super.filter(source, start, end, dest, dstart, dend);
            }
        };
    }
    public static InputFilter getRenameInputFilter(final Context context){
        return new InputFilter() {
            String spechat = "[`\\\\/:*?\"<>|]"; // Windows不支持的路径 / (斜杠)是内部分隔符
            Pattern ch = Pattern.compile(spechat);

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Matcher cm = ch.matcher(source); // 是否有特殊字符
                if (cm.find()) {
                    ToastUtils.show(context, "输入内容不能含有此符号");
                    // The empty string discards the whole inserted text, so pasting 'a/b' inserts
                    // nothing; null keeps the input unchanged.
                    return "";
                } else {
                    return null;
                }
            }
        };
    }
}
