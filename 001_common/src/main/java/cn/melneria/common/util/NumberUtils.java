/*
 * Static helpers for int and long arrays and numeric text. They join arrays into comma-separated
 * text and parse such text back into arrays. They also add, copy and sum arrays element by
 * element, and draw random numbers from one shared Random. The rest parses strings to ints
 * leniently, rounds values and shortens large counts for display. The class extends the
 * commons-lang NumberUtils, so its inherited methods are reachable through this name too.
 * DEF_SPLIT is the separator that join writes and that split(String) reads back.
 */
package cn.melneria.common.util;

import com.ibm.icu.text.NumberFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * One generator for every nextInt and nextRate call, created once when the class loads.
     */
    private static final Random RAND = new Random();

    public final static String DEF_SPLIT = ",";

    public static final String join(int[] nums) {
        return join(nums, DEF_SPLIT);
    }

    /**
     * Appends each number followed by split, then cuts the last separator off by its length, so
     * [1, 2] with ";" goes "1;2;" to "1;2"; an empty array gives an empty string.
     */
    public static final String join(int[] nums, String split) {
        StringBuilder sb = new StringBuilder();
        for (int num : nums) {
            sb.append(num).append(split);
        }
        if (nums.length > 0) {
            sb.setLength(sb.length() - split.length());
        }
        return sb.toString();
    }

    /**
     * Same trailing-separator trimming as join, for longs and always with DEF_SPLIT.
     */
    public static final String joinLong(long[] nums) {
        StringBuilder sb = new StringBuilder();
        for (long num : nums) {
            sb.append(num).append(DEF_SPLIT);
        }
        if (nums.length > 0) {
            sb.setLength(sb.length() - DEF_SPLIT.length());
        }
        return sb.toString();
    }

    /**
     * Gives the same result as join(nums).
     */
    public static String joinInt(int[] nums) {
        StringBuilder sb = new StringBuilder();
        for (int num : nums) {
            sb.append(num).append(DEF_SPLIT);
        }
        if (nums.length > 0) {
            sb.setLength(sb.length() - DEF_SPLIT.length());
        }
        return sb.toString();
    }

    /**
     * Blank input returns null. Because \D is one of the alternatives, every non-digit character
     * becomes a comma, minus signs and dots included. So "3,-4；5.6" becomes "3,,4,5,6" and yields
     * [3, 4, 5, 6]; the blank pieces left by runs of separators are skipped by the two-argument
     * split.
     */
    public static final int[] split(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        str = str.replaceAll("(,|;|\\|\\s|\\t|；|，|\\D)", DEF_SPLIT);
        return split(str, DEF_SPLIT);
    }

    /**
     * split is a regular expression for String.split. Blank pieces are skipped, and any other
     * piece that is not an int throws NumberFormatException, including a digit run too long for
     * int.
     */
    public static final int[] split(String str, String split) {
        String[] tmps = str.split(split);
        List<Integer> nums = new ArrayList<Integer>();
        for (String t : tmps) {
            if (StringUtils.isNotBlank(t)) {
                nums.add(Integer.parseInt(t));
            }
        }
        return lst2arr(nums);
    }

    /**
     * Unboxes in list order; a null element throws NullPointerException.
     */
    public static final int[] lst2arr(List<Integer> input) {
        int[] output = new int[input.size()];
        int idx = 0;
        for (int l : input) {
            output[idx++] = l;
        }
        return output;
    }


    /**
     * Long counterpart of the two-argument split, with the same skipping of blank pieces and the
     * same exceptions.
     */
    public static final long[] splitLong(String str, String split) {
        String[] tmps = str.split(split);
        List<Long> nums = new ArrayList<Long>();
        for (String t : tmps) {
            if (StringUtils.isNotBlank(t)) {
                nums.add(Long.parseLong(t));
            }
        }
        long[] output = new long[nums.size()];
        int idx = 0;
        for (long l : nums) {
            output[idx++] = l;
        }
        return output;
    }

    /**
     * Same result as split(str, split).
     */
    public static final int[] splitInt(String str, String split) {
        String[] tmps = str.split(split);
        List<Integer> nums = new ArrayList<Integer>();
        for (String t : tmps) {
            if (StringUtils.isNotBlank(t)) {
                nums.add(Integer.parseInt(t));
            }
        }
        int[] output = new int[nums.size()];
        int idx = 0;
        for (int l : nums) {
            output[idx++] = l;
        }
        return output;
    }

    /**
     * Adds from into to element by element, in place; arrays of different lengths are left
     * unchanged and no error is raised.
     */
    public static final void itemAddTo(int[] from, int[] to) {
        if (from.length == to.length) {
            for (int i = 0; i < to.length; i++) {
                to[i] += from[i];
            }
        }
    }

    public static final void longItemAddTo(long[] from, long[] to) {
        if (from.length == to.length) {
            for (int i = 0; i < to.length; i++) {
                to[i] += from[i];
            }
        }
    }

    /**
     * Sums the whole array through the inclusive-end overload below.
     */
    public static final long sum(int[] detail) {
        return sum(detail, 0, detail.length - 1);
    }

    /**
     * endIdx is inclusive and capped at the last index, so {4, 5, 6} from 1 to 9 gives 11. The
     * total is a long, so int values cannot overflow it for any array length an int index allows.
     */
    public static final long sum(int[] detail, int beginIdx, int endIdx) {
        if (detail == null) {
            return 0;
        }
        long total = 0;
        for (int i = beginIdx; i <= endIdx && i < detail.length; i++) {
            total += detail[i];
        }
        return total;
    }

    public static final long sum(long[] detail) {
        if (detail == null) {
            return 0;
        }
        return sum(detail, 0, detail.length);
    }

    /**
     * Here end is exclusive and not capped, unlike the int version: an end past the length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final long sum(long[] detail, int begin, int end) {
        if (detail == null) {
            return 0;
        }
        long total = 0;
        for (int i = begin; i < end; i++) {
            total += detail[i];
        }
        return total;
    }

    /**
     * A null element throws NullPointerException when unboxed.
     */
    public static final long sum(Long[] detail) {
        if (detail == null) {
            return 0;
        }
        long total = 0;
        for (long l : detail) {
            total += l;
        }
        return total;
    }

    /**
     * The new array has the same length, so the length check in copyTo always passes.
     */
    public static final int[] copy(int[] from) {
        int[] to = new int[from.length];
        copyTo(from, to);
        return to;
    }

    public static final void copyTo(int[] from, int[] to) {
        copyTo(from, to, 0, to.length);
    }

    public static final void copyTo(int[] from, int[] to, int start) {
        copyTo(from, to, start, to.length);
    }

    /**
     * Copies only when both arrays have the same length, over indices start to min(end, to.length)
     * - 1; otherwise to is left as it was. For example, start 2 and end 4 copies indices 2 and 3.
     */
    public static final void copyTo(int[] from, int[] to, int start, int end) {
        if (from.length == to.length) {
            for (int i = start; i < to.length && i < end; i++) {
                to[i] = from[i];
            }
        }
    }

    public static final Integer[] toObject(int[] src) {
        if (src == null) {
            return null;
        }
        Integer[] to = new Integer[src.length];
        for (int i = 0; i < to.length; i++) {
            to[i] = src[i];
        }
        return to;
    }

    /**
     * With min above 0 and max above min, the result lies in [min, max), e.g. (5, 8) gives 5, 6 or
     * 7; a max not above min returns 0. With min of 0 or less, min is ignored and the range is [0,
     * max).
     */
    public static final int nextInt(int min, int max) {
        if (min > 0) {
            if (max > min) {
                return min + nextInt(max - min);
            } else {
                return 0;
            }
        } else {
            return nextInt(max);
        }
    }

    /**
     * Random.nextInt requires max above 0 and throws IllegalArgumentException otherwise.
     */
    public static final int nextInt(int max) {
        return RAND.nextInt(max);
    }

    /**
     * Uniform value from 0 to 99 inclusive.
     */
    public static final int nextRate() {
        return nextInt(100);
    }

    //没有考虑负数，只考虑正整数
    public static final boolean isNum(String str) {
        // Scans from the last character back; an empty string passes because the loop never runs,
        // and null throws NullPointerException.
        int i = str.length();
        while (--i >= 0) {
            int chr = str.charAt(i);
            if (chr < 48 || chr > 57) {
                return false;
            }
        }
        return true;
    }

    public static int toInt(String str) {
        return toInt(str, 0);
    }

    /**
     * Everything from the first '.' on is dropped before parsing, so " -3.7 " becomes -3 and
     * "832.0999" becomes 832: this truncates toward zero rather than rounding. Unparseable text,
     * null, or ".5" (which leaves an empty string) all give defaultValue.
     */
    public static int toInt(String str, int defaultValue) {
        if (StringUtils.isNotBlank(str)) {
            str = str.trim();
            if (str.contains(".")) {
                str = str.substring(0, str.indexOf("."));
            }
        }
        return org.apache.commons.lang3.math.NumberUtils.toInt(str, defaultValue);
    }

    public static double roundHalfUp(int size, double num) {
        BigDecimal b = new BigDecimal(num);
        // The BigDecimal holds the exact binary value of num, so 2.675 rounded to two places gives
        // 2.67.
        return b.setScale(size, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 利用正则表达式判断字符串是否是数字
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // The star accepts zero digits, so an empty string counts as numeric; signs and decimal
        // points fail.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    public static void main(String[] args) {

        System.out.println(toInt("832.0999755859375"));

    }

    /**
     * A zero divisor yields 0 instead of an infinity or NaN.
     */
    public static double divide(double dividend, double divisor) {
        return divisor == 0 ? 0 : dividend / divisor;
    }

    /**
     * 格式化数字的显示
     *
     * @param num
     * @return
     */
    public static String display(int num) {
        return display(Long.valueOf(num));
    }

    /**
     * Integer division drops digits before the float step: 123456789 / 1000000 is 123, shown as
     * 1.23亿, and 12345 / 100 is 123, shown as 1.23万. A value equal to a threshold falls to the
     * next branch, so exactly 10000 prints as 10000, and negative values print unchanged.
     */
    public static String display(long num) {
        if (num > 100000000l) {
            float t = num / 1000000;
            return t / 100 + "亿";
        } else if (num > 10000l) {
            float t = num / 100;
            return t / 100 + "万";
        } else {
            return String.valueOf(num);
        }
    }

    /**
     * The percent format multiplies by 100 and follows the default locale; with at least one
     * fraction digit, 0.1234 prints as 12.3%.
     */
    public static String formatPercent(Object value) {
        // 获取格式化对象
        NumberFormat nt = NumberFormat.getPercentInstance();
        // 至少保留一位小数
        nt.setMinimumFractionDigits(1);
        return nt.format(value);
    }


    /**
     * The output always has one slot per input string. A string that does not parse, null
     * included, is logged and stored as 0, and later entries still parse.
     */
    public static final int[] strlst2arr(List<String> input) {
        int[] output = new int[input.size()];
        int idx = 0;
        for (String l : input) {
            try {
                output[idx++] = Integer.parseInt(l);
            }catch (Exception e){
                e.printStackTrace();
                // idx was already advanced before parseInt threw
                output[idx - 1] = 0;
            }

        }
        return output;
    }

}
