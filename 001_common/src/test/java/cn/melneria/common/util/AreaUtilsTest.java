/*
 * Pins down how AreaUtils turns free Chinese region text into a province plus an optional city,
 * which inputs it rejects, and how the quiet and ignore variants behave. It also covers the
 * province, special-city and own-city lookups.
 */
package cn.melneria.common.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.common.exception.AreaNameFormatException;
import cn.melneria.common.util.AreaUtils.AreaDetail;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class AreaUtilsTest {

    @Test
    public void formatsProvinceAndCity() {
        // Inner spaces are removed and a missing 省 suffix is added; a province on its own leaves
        // the city null.
        assertEquals("广东省", AreaUtils.format("广  东省").toString());
        assertNull(AreaUtils.format("广东").getC());
        assertEquals("广东省广州市", AreaUtils.format("广东广州").toString());
        assertEquals("广东省广州市", AreaUtils.format("广东省", "广州市").toString());
        // Autonomous-region names shrink to their short form with no 省 added, while the city still
        // gains 市.
        assertEquals("广西南宁市", AreaUtils.format("广西壮族自治区南宁").toString());
        assertEquals("内蒙古呼和浩特市", AreaUtils.format("内蒙古自治区呼和浩特市").toString());

        // For a municipality the district is dropped, and both simple getters return the bare name
        // without 市.
        AreaDetail beijing = AreaUtils.format("北京朝阳区");
        assertEquals("北京市", beijing.toString());
        assertEquals("北京", beijing.getSimpleCity());
        assertEquals("北京", beijing.getSimpleProvince());

        // Autonomous prefectures map to a seat city: 延边 becomes 延吉市, 西双版纳 becomes 景洪市 and 湘西
        // becomes 吉首市.
        AreaDetail yanbian = AreaUtils.format("吉林延边朝鲜族自治州");
        assertEquals("吉林省延吉市", yanbian.toString());
        assertEquals("延吉", yanbian.getSimpleCity());
        assertEquals("吉林", yanbian.getSimpleProvince());
        assertEquals("云南省景洪市", AreaUtils.format("云南西双版纳").toString());
        assertEquals("湖南省吉首市", AreaUtils.format("湖南湘西土家族苗族自治州").toString());
        assertFalse(AreaUtils.format("广东广州").equals(AreaUtils.format("广东深圳")));
        // In this case the prefecture stays in the output between province and city, and
        // getSimpleCity keeps its 市 suffix.
        assertEquals("贵州省黔西南州兴义市", AreaUtils.format("贵州兴义").toString());
        assertEquals("兴义市", AreaUtils.format("贵州省黔西南布依族苗族自治州").getSimpleCity());
    }

    @Test
    public void blankOrUnknownTextThrows() {
        // Blank text, unknown text and a city with no province all throw AreaNameFormatException
        // rather than returning null.
        for (String bad : new String[] { " ", "火星", "广州" }) {
            try {
                AreaUtils.format(bad);
                fail(bad);
            } catch (AreaNameFormatException e) {
            }
        }
        try {
            // The two-argument form also throws when the province is null and the city is blank.
            AreaUtils.format(null, " ");
            fail();
        } catch (AreaNameFormatException e) {
        }
    }

    @Test
    public void quietlyDropsAndIgnoreKeeps() {
        // On failure formatQuietly returns null or the given default, while formatIgnore returns
        // the raw input unchanged.
        assertNull(AreaUtils.formatQuietly("火星"));
        assertEquals("无", AreaUtils.formatQuietly("火星", "无"));
        assertEquals("火星", AreaUtils.formatIgnore("火星"));
        assertEquals("广东省广州市", AreaUtils.formatIgnore("广东广州"));
        // The collection forms return sets, so inputs that normalise alike collapse into one
        // entry; the quiet form drops text it cannot parse and the ignore form keeps it as
        // written.
        assertEquals(new HashSet<String>(asList("广东省广州市")), AreaUtils.formatQuietly(asList("广东广州", "广东省广州市", "火星")));
        assertEquals(new HashSet<String>(asList("广东省广州市", "火星")), AreaUtils.formatIgnore(asList("广东广州", "广东省广州", "火星")));
    }

    @Test
    public void provincesSpecialCitiesAndOwnCities() {
        // isProvince needs exactly a province name; a province followed by a city, a municipality
        // name or blank text all give false.
        assertTrue(AreaUtils.isProvince("广东省"));
        assertTrue(AreaUtils.isProvince("广西壮族自治区"));
        assertFalse(AreaUtils.isProvince("广东省海珠市"));
        assertFalse(AreaUtils.isProvince("北京"));
        assertFalse(AreaUtils.isProvince(" "));
        assertTrue(AreaUtils.isSpecialCity("香港九龙"));
        assertFalse(AreaUtils.isSpecialCity("广东省"));

        // findOwnCity keeps only entries that are already written as a full province and city of
        // that province; the bare province, the unsuffixed 广东广州 and the other province's city are
        // left out.
        HashSet<String> areas = new HashSet<String>(asList("广东省", "广东省广州市", "广东广州", "广西南宁市"));
        assertEquals(Collections.singleton("广东省广州市"), AreaUtils.findOwnCity("广东省", areas));
        // An empty province or a null set gives an empty set, not null.
        assertTrue(AreaUtils.findOwnCity("", areas).isEmpty());
        assertTrue(AreaUtils.findOwnCity("广东省", null).isEmpty());
    }
}
