package cn.melneria.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    public static final String DEF_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurTimeStr() {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        return new SimpleDateFormat(DEF_TIME_FORMAT).format(new Date());
    }
}
