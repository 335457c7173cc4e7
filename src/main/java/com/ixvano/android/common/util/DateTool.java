/*
 * Formats and parses dates with SimpleDateFormat patterns, and picks a random time inside a daily
 * window. calcAlarmRandomTime builds today's start and end from "HHmm" strings using format and
 * parse. It then adds to the start a random whole number of seconds smaller than the window
 * length.
 */
package com.ixvano.android.common.util;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpledateFormatでの書式（"yyyyMMddHHmmss"等）での日付の変換に関するユーティリティです。
 */
public class DateTool {
    
    // *****************************************************************
    // 内部クラス
    // *****************************************************************
    
    /** 日付形式不正の例外 */
    public static class DateFormatException extends IllegalArgumentException {
        public DateFormatException(String message) {
            super(message);
        }
    }
    
    // *****************************************************************
    // Function
    // *****************************************************************
    
    /**
     * 日付の文字列化を行います。
     *
     * @param format 書式
     * @param date 日付
     * @return 文字列
     * @see {@link SimpleDateFormat}
     */
    public static String format(String format, Date date) {
        // Locale.ENGLISH keeps month and weekday names independent of the device language. A new
        // formatter on each call means no formatter instance is shared between callers.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * 日付のパースを行います。
     * 
     * <p>指定された日付の形式とパースできない場合は、{@link DateFormatException}が発生します。
     * @param format 書式
     * @param dateString 文字列表現の日付
     * @return 日付
     * @exception DateFormatException 日付形式不正時
     * @see {@link SimpleDateFormat}
     * @see SimpleDateFormat#parse(String)
     */
    public static Date parse(String format, String dateString) throws DateFormatException {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
            return formatter.parse(dateString);
        } catch(ParseException e) {
            // The exception message is the input string. The ParseException is not attached as its
            // cause.
            throw new DateFormatException(dateString);
        }
    }
    
    /**
     * 指定時間の範囲でランダムな時刻を取得する。
     * <p>具体的には、例えば、startHHmm=1000, endHHmm=1400で14400秒間（4時間）の範囲で
     * ランダムな時刻を取得します。
     * @param startHHmm 指定範囲の開始時刻
     * @param endHHmm 指定範囲の終了時刻
     * @return ランダムな時刻
     */
    public static Date calcAlarmRandomTime(String startHHmm, String endHHmm) {
        
        Date now = new Date();
        String day = format("yyyyMMdd", now);
        Date startTime = DateTool.parse("yyyyMMddHHmm", day + startHHmm);
        Date endTime   = DateTool.parse("yyyyMMddHHmm", day + endHHmm);
        
        long lStartTime = startTime.getTime();
        long lEndTime = endTime.getTime();
        
        // A start after the end, such as 2200 and 0200, means the window crosses midnight. The end
        // moves to the next day and the window becomes four hours. Equal times get a one-second
        // window, so the result is always the start.
        if (lStartTime > lEndTime) {
            lEndTime +=  (24*60*60*1000);  // 翌日の当時刻加算
        } else if (lStartTime == lEndTime) {
            lEndTime += 1000;              // 1秒考慮
        }
        
        int diff = (int)((lEndTime - lStartTime)/1000); // 時間差（秒）
        
        SecureRandom rnd = new SecureRandom();
        // With 1000 and 1400, diff is 14400 and the result lies between 10:00:00 and 13:59:59
        // today. The returned time is not compared with now and may already be past.
        int sec = rnd.nextInt(diff);  // 0～時間差(diff-1)までの整数をランダム取得
        long calcTime = startTime.getTime() + sec*1000;
        return new Date(calcTime);
    }

}
