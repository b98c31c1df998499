/*
 * Fixes the behaviour of NumberUtils' int and long helpers: joining and splitting delimited text,
 * sums, array copies and element-wise adds, bounded random numbers, lenient parsing, rounding, and
 * display of large counts in 万 and 亿.
 */
package cn.melneria.common.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NumberUtilsTest {

    @Test
    public void joinAndSplit() {
        // The default separator is a comma, and an empty array joins to an empty string.
        assertEquals("1,2,3", NumberUtils.join(new int[] { 1, 2, 3 }));
        assertEquals("1--2", NumberUtils.join(new int[] { 1, 2 }, "--"));
        assertEquals("", NumberUtils.join(new int[0]));
        assertEquals("7,8", NumberUtils.joinLong(new long[] { 7, 8 }));
        assertEquals("9", NumberUtils.joinInt(new int[] { 9 }));

        // split accepts semicolons, spaces, full-width commas and pipes between numbers, and the
        // minus sign is not kept, so -5 comes out as 5.
        assertArrayEquals(new int[] { 1, 2, 3, 5 }, NumberUtils.split("1; 2，3|-5"));
        // Blank text gives null, not an empty array.
        assertNull(NumberUtils.split(" "));
        // splitLong takes a regex separator and skips blank parts; values beyond int range
        // survive.
        assertArrayEquals(new long[] { 1, 20000000000L }, NumberUtils.splitLong("1| |20000000000", "\\|"));
        // Empty parts are skipped.
        assertArrayEquals(new int[] { 4, 5 }, NumberUtils.splitInt("4,,5", ","));
        try {
            // A part that is not a number throws NumberFormatException instead of being skipped.
            NumberUtils.splitInt("4,x", ",");
            fail();
        } catch (NumberFormatException e) {
        }
        // strlst2arr turns an unparseable entry into 0 instead of throwing.
        assertArrayEquals(new int[] { 1, 0 }, NumberUtils.strlst2arr(asList("1", "x")));
    }

    @Test
    public void sumsCopiesAndAdds() {
        int[] ints = { 1, 2, 3 };
        assertEquals(6, NumberUtils.sum(ints));
        // For int arrays both bounds are inclusive, so indexes 0 and 1 give 1+2=3, and an end past
        // the array is clamped, so (1,9) gives 2+3=5.
        assertEquals(3, NumberUtils.sum(ints, 0, 1));
        assertEquals(5, NumberUtils.sum(ints, 1, 9));
        long[] longs = { 1, 2, 3 };
        assertEquals(6, NumberUtils.sum(longs));
        // The long version gives 1 for (0,1), so here the end index is exclusive.
        assertEquals(1, NumberUtils.sum(longs, 0, 1));
        // A null long array sums to 0.
        assertEquals(0, NumberUtils.sum((long[]) null));
        assertEquals(3, NumberUtils.sum(new Long[] { 1L, 2L }));
        // int values are summed as a long, so two Integer.MAX_VALUE values add to 4294967294
        // without overflow.
        assertEquals(2L * Integer.MAX_VALUE, NumberUtils.sum(new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE }));

        assertArrayEquals(ints, NumberUtils.copy(ints));
        int[] to = new int[3];
        // copyTo with a start index copies from there into the same positions, so index 0 of the
        // target keeps its 0.
        NumberUtils.copyTo(ints, to, 1);
        assertArrayEquals(new int[] { 0, 2, 3 }, to);
        // With an end index as well, (0,1) sets the first entry and leaves the later entries as
        // they were.
        NumberUtils.copyTo(ints, to, 0, 1);
        assertArrayEquals(new int[] { 1, 2, 3 }, to);
        int[] shorter = new int[2];
        // A target shorter than the source is left untouched rather than partly filled, and no
        // exception is thrown.
        NumberUtils.copyTo(ints, shorter);
        assertArrayEquals(new int[2], shorter);
        assertArrayEquals(new Integer[] { 1, 2, 3 }, NumberUtils.toObject(ints));
        assertNull(NumberUtils.toObject(null));

        // itemAddTo adds each source entry to the target entry at the same index; a source of a
        // different length leaves the target unchanged.
        NumberUtils.itemAddTo(new int[] { 1, 2, 3 }, to);
        assertArrayEquals(new int[] { 2, 4, 6 }, to);
        NumberUtils.itemAddTo(new int[] { 1 }, to);
        assertArrayEquals(new int[] { 2, 4, 6 }, to);
    }

    @Test
    public void randomRanges() {
        for (int i = 0; i < 100; i++) {
            // The result is at least min and below max; with a negative min the results seen lie
            // from 0 up to max-1, and equal bounds give 0.
            int n = NumberUtils.nextInt(5, 8);
            assertTrue(n >= 5 && n < 8);
            n = NumberUtils.nextInt(-3, 2);
            assertTrue(n >= 0 && n < 2);
        }
        assertEquals(0, NumberUtils.nextInt(5, 5));
    }

    @Test
    public void parsingRoundingAndDisplay() {
        // Decimal text is truncated to its integer part; text starting with a dot, text that is
        // not a number and null all give the default, which is 0 when none is passed.
        assertEquals(832, NumberUtils.toInt("832.0999755859375"));
        assertEquals(7, NumberUtils.toInt(".5", 7));
        assertEquals(0, NumberUtils.toInt("abc"));
        assertEquals(3, NumberUtils.toInt(null, 3));
        // 2.675 as a double is stored slightly below 2.675, so two places give 2.67; 0.25 is
        // exact, so one place rounds half up to 0.3.
        assertEquals(2.67, NumberUtils.roundHalfUp(2, 2.675), 0);
        assertEquals(0.3, NumberUtils.roundHalfUp(1, 0.25), 0);
        // Both checks accept only digits and also accept the empty string; a sign or a decimal
        // point fails.
        assertTrue(NumberUtils.isNum("0123") && NumberUtils.isNum(""));
        assertFalse(NumberUtils.isNum("-1") || NumberUtils.isNum("1.5"));
        assertTrue(NumberUtils.isNumeric("0123") && NumberUtils.isNumeric(""));
        assertFalse(NumberUtils.isNumeric("12a"));
        // Dividing by zero returns 0 instead of infinity.
        assertEquals(0, NumberUtils.divide(1, 0), 0);
        assertEquals(0.25, NumberUtils.divide(1, 4), 0);

        // Values below 10000 are shown plain and larger ones in 万 with two decimals; exactly
        // 100000000 still shows in 万 as 10000.0万, while 123456789 switches to 亿.
        assertEquals("9999", NumberUtils.display(9999));
        assertEquals("1.23万", NumberUtils.display(12345));
        assertEquals("10000.0万", NumberUtils.display(100000000L));
        assertEquals("1.23亿", NumberUtils.display(123456789L));
        // The percentage keeps one decimal, so 0.1234 gives 12.3%.
        assertEquals("12.3%", NumberUtils.formatPercent(0.1234));
    }
}
