/*
 * Keeps an in-memory map from path to size text plus two comma-separated lists stored through
 * DiskLruCacheUtils under fixed keys, one of plain times and one of Base64-encoded records. Each
 * append reads the stored string, adds a comma and the new entry, and writes it back. The delete
 * methods decode each stored record and drop those whose decoded text contains a given time, then
 * rewrite the whole list.
 */
package cn.com.jalranix.list.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandleUtils {
    /**
     * Created lazily by either accessor; putting the same path again replaces the earlier value.
     */
    private static Map<String, String> imgWhs;

    public static void addImgWh(String path, String wh) {
        if (imgWhs == null) {
            imgWhs = new HashMap<>();
        }
        imgWhs.put(path, wh);
    }

    public static Map<String, String> getImgWhs() {
        if (imgWhs == null) {
            imgWhs = new HashMap<>();
        }
        // Returns the shared map itself, so changes made by callers affect every later reader.
        return imgWhs;
    }

    public static void addHandleRecord(Context mContext, String time) {
        String record = DiskLruCacheUtils.read(mContext, "handle_record_key");
        if (!TextUtils.isEmpty(record)) {
            // Entries are joined with commas, so a time must not contain a comma or it splits into
            // two entries; e.g. "a" then "b" is stored as "a,b".
            record = record + "," + time;
        } else {
            record = time;
        }
        DiskLruCacheUtils.write(mContext, "handle_record_key", record);
    }

    public static String getHandleRecord(Context mContext) {
        return DiskLruCacheUtils.read(mContext, "handle_record_key");
    }

    public static void clearHandleRecord(Context mContext) {
        // Clearing writes an empty string, so the next add takes the isEmpty branch and starts a
        // fresh list.
        DiskLruCacheUtils.write(mContext, "handle_record_key", "");
    }

    /**
     * Records must be Base64 text, because both delete methods decode each entry with
     * Base64.NO_WRAP.
     */
    public static void addVioRecord(Context mContext, String record) {
        String vios = DiskLruCacheUtils.read(mContext, "handle_vio_key");
        if (!TextUtils.isEmpty(vios)) {
            vios = vios + "," + record;
        } else {
            vios = record;
        }
        DiskLruCacheUtils.write(mContext, "handle_vio_key", vios);
    }

    public static void deletetVioRecord(Context mContext, String time) {
        String vios = getVioRecord(mContext);
        String newviios = "";
        if (!TextUtils.isEmpty(vios)) {
            String[] vioss = vios.split(",");
            if (vioss != null && vioss.length > 0) {
                // Only the first record whose decoded text contains time is dropped; later matches
                // are kept. Matching is by substring, so time "12" also matches a record
                // containing "123".
                Boolean isFind = false;
                for (int i = 0, len = vioss.length; i < len; i++) {
                    String vio = vioss[i];
                    if (!TextUtils.isEmpty(vio)) {
                        if (!isFind) {
                            // Android's Base64.decode throws IllegalArgumentException on text that
                            // is not valid Base64, which aborts the delete before anything is
                            // written.
                            String vioInfo = new String(Base64.decode(vio, Base64.NO_WRAP));
                            if (!TextUtils.isEmpty(vioInfo) && vioInfo.indexOf(time) > -1) {
                                isFind = true;
                            } else {
                                // A comma is added only when the result already holds an entry, so
                                // there is never a leading comma; empty entries from ",," are
                                // skipped and vanish on rewrite.
                                newviios = TextUtils.isEmpty(newviios) ? newviios : newviios + ",";
                                newviios += vioss[i];
                            }
                        } else {
                            newviios = TextUtils.isEmpty(newviios) ? newviios : newviios + ",";
                            newviios += vioss[i];
                        }
                    }
                }
            }
        }
        // The list is rewritten even when nothing matched, which removes any empty entries.
        DiskLruCacheUtils.write(mContext, "handle_vio_key", newviios);
    }

    public static void deletetVioRecords(Context mContext, List<String> times) {
        // An empty or null list returns early and leaves the stored list untouched.
        if (times == null || times.size() == 0) {
            return;
        }
        String vios = getVioRecord(mContext);
        int count = times.size();
        String newviios = "";
        if (!TextUtils.isEmpty(vios)) {
            String[] vioss = vios.split(",");
            if (vioss != null && vioss.length > 0) {
                for (int i = 0, len = vioss.length; i < len; i++) {
                    String vio = vioss[i];
                    if (!TextUtils.isEmpty(vio)) {
                        String vioInfo = new String(Base64.decode(vio, Base64.NO_WRAP));
                        // A record that decodes to empty text is not copied into the result, so it
                        // is removed.
                        if (!TextUtils.isEmpty(vioInfo)) {
                            Boolean isFind = false;
                            for (int index = 0; index < count; index++) {
                                if (vioInfo.indexOf(times.get(index)) > -1) {
                                    // Each matched time is removed from the caller's list, so the
                                    // list must allow removal and is shorter afterwards. Each time
                                    // deletes at most one record: times [t, t] remove two records
                                    // containing t. Decrementing count keeps the loop bound equal
                                    // to the shrunken size.
                                    times.remove(index);
                                    count = count - 1;
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                newviios = TextUtils.isEmpty(newviios) ? newviios : newviios + ",";
                                newviios += vioss[i];
                            }
                        }
                    }
                }
            }
        }
        DiskLruCacheUtils.write(mContext, "handle_vio_key", newviios);
    }

    public static String getVioRecord(Context mContext) {
        return DiskLruCacheUtils.read(mContext, "handle_vio_key");
    }
}
