/*
 * Formats and parses timestamps with SimpleDateFormat. The shared yyyy-MM-dd HH:mm:ss formatter
 * serves both nowString and dateDifference, so strings from nowString can be passed straight back
 * into dateDifference.
 */
package com.sylara.bshop.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final SimpleDateFormat dateFormatYMD = new SimpleDateFormat("yyyyMMdd");

    private static final SimpleDateFormat dateFormatYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final SimpleDateFormat dateFormatYMDKR = new SimpleDateFormat("yyyy年MM月dd日");

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatTime(String dateFormat, long time) {
        String date;
        // Builds a fresh formatter from the caller's pattern on each call. time is epoch
        // milliseconds, and a formatting failure returns "" rather than throwing.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        try {
            date = format.format(time);
        } catch (Exception e) {
            e.printStackTrace();
            date = "";
        }
        return date;
    }

    public static String nowString() {
        return dateTimeFormat.format(new Date());
    }

    // 返回时间的天数和小时和分钟
    public static String dateDifference(String fromDate, String toDate) {
        try {
            Date parsedFrom = dateTimeFormat.parse(fromDate);
            Date parsedTo = dateTimeFormat.parse(toDate);
            long from = parsedFrom.getTime();
            long to = parsedTo.getTime();
            // Subtracts to from from, so the parts are positive only when fromDate is later.
            // Example: 93,784,000 ms gives 1 day and leaves 7,384,000, which gives 2 hours and
            // leaves 184,000, which gives 3 minutes; leftover seconds are dropped.
            long diff = from - to;
            long days = diff / (1000 * 60 * 60 * 24);
            diff -= days * (1000 * 60 * 60 * 24);
            long hours = diff / (1000 * 60 * 60);
            diff -= hours * (1000 * 60 * 60);
            long minutes = diff / (1000 * 60);
            return "" + days + "天" + hours + "小时" + minutes + "分";
        } catch (Exception e) {
            // Text that does not match yyyy-MM-dd HH:mm:ss makes parse throw, and the method
            // returns null.
            return null;
        }
    }
}
