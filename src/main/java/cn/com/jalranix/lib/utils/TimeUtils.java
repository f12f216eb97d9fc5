package cn.com.jalranix.lib.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All times are Unix timestamps in seconds, the unit the server uses. Dates are
 * "yyyy-MM-dd HH:mm:ss" in the device time zone.
 */
public class TimeUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    // 当前时间（秒）
    public static long getCurrentTime(){
        // Integer division floors to whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 日期转时间戳（秒），空值或格式不符时返回0
     */
    public static long dateToTime(String date){
        if (TextUtils.isEmpty(date)) return 0;
        try {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. Parsing
            // uses the device time zone.
            Date d = new SimpleDateFormat(PATTERN, Locale.CHINA).parse(date);
            return d == null ? 0 : d.getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    // 时间戳（秒）转日期
    public static String timeToData(long time){
        // time * 1000 is long arithmetic, so timestamps in seconds do not overflow.
        return new SimpleDateFormat(PATTERN, Locale.CHINA).format(new Date(time * 1000));
    }

    // 当前年份
    public static int getYear(){
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
