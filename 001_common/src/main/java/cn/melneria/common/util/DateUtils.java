package cn.melneria.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurTimeStr() {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
