package cn.com.norsavio.editorlib.utils;

/**
 * Stands in for the editor library's hidden key routine. It decodes nothing and holds no key: it
 * hands the configured key (SharedUtils.getNoteMarkPubKey) on unchanged as the first argument of
 * NoteMark.create, which MarkWebView drops when it is empty.
 */
public class NativeUtils {

    /**
     * A null key comes back as null; nothing here turns it into "".
     */
    public static String getPublicKey(String publicKey) {
        return publicKey;
    }
}
