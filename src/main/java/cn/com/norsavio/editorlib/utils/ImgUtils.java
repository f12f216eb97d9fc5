/*
 * Turns an image file into a data URI string. One method keeps the file bytes as they are, and the
 * other re-encodes the image for PDF or Word export. Both return "" on any exception instead of
 * throwing.
 */
package cn.com.norsavio.editorlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 图片转Base64（data:image/...;base64,...），失败时返回""
 */
public class ImgUtils {

    /**
     * 图片文件原样转Base64，类型取自扩展名
     */
    public static String imageToBase64(String filePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The MIME subtype comes from the text after the last dot, lower-cased: "a.PNG" gives
            // "png" and "a.jpg" gives "jpeg". A name with no dot, or one that ends in a dot, falls
            // back to "jpeg".
            String type = "jpeg";
            int index = filePath.lastIndexOf(".");
            if (index > -1 && index < filePath.length() - 1) {
                type = filePath.substring(index + 1).toLowerCase();
                if (type.equals("jpg")) {
                    type = "jpeg";
                }
            }
            return "data:image/" + type + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                // Closed in finally, so the stream is released on both the success path and the
                // failure path.
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 导出PDF/Word用：重新编码为JPEG（有透明通道时为PNG），导出只认这两种，下载的图片是WEBP
     */
    public static String imageToPdfBase64(String filePath) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // decodeFile gives null for a missing or undecodable file, which is reported as "".
            if (bitmap == null) return "";
            // A bitmap with an alpha channel goes to PNG so transparency survives; anything else
            // goes to JPEG at quality 90, which PNG ignores.
            boolean png = bitmap.hasAlpha();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            // Recycled once compress has written into out, because the bitmap is not used after
            // that point.
            bitmap.recycle();
            return "data:image/" + (png ? "png" : "jpeg") + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
