/*
 * Pins down StringUtils' text helpers: making and filtering UUIDs, URL and XML escaping, mapping
 * ad location codes to show URLs and domains, and site URL checks. It also covers lenient number
 * and boolean parsing, phone checks, joining, literal replacement and query parameter lookup.
 */
package cn.melneria.common.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void uuidsAndRandomText() {
        // A made UUID is 32 letters and digits, which isUuid accepts and filterUuid leaves
        // unchanged.
        String uuid = StringUtils.makeUuid();
        assertTrue(StringUtils.isUuid(uuid));
        assertEquals(uuid, StringUtils.filterUuid(uuid));
        assertTrue(uuid.matches("[a-zA-Z0-9]{32}"));
        assertEquals(5, StringUtils.makeRand(5).length());
        assertFalse(StringUtils.isUuid("abc"));
        // filterUuid keeps letters, digits and the characters - _ : @ . and drops spaces, other
        // punctuation and non-ASCII characters; null stays null.
        assertEquals("ab-c_d:e@f.g", StringUtils.filterUuid("a b-c_d:e@f.g!/中"));
        assertNull(StringUtils.filterUuid(null));
    }

    @Test
    public void urlAndXmlEscapes() {
        // A space is encoded as %20 rather than +, + itself is escaped, and Chinese is written as
        // its UTF-8 bytes.
        assertEquals("a%20b%2B%E4%B8%AD", StringUtils.URLEncode("a b+中"));
        assertEquals("a b+中", StringUtils.URLDecode("a%20b%2B%E4%B8%AD"));
        // Blank text comes back unchanged, not encoded.
        assertEquals(" ", StringUtils.URLEncode(" "));
        // An unknown charset name gives null instead of an exception.
        assertNull(StringUtils.URLEncode("x", "no-such-charset"));
        String xml = "&lt;a href=&apos;x&apos;&gt;&amp;&quot;";
        // toXmlStr escapes the five XML special characters, and xmlStrConver turns them back.
        assertEquals(xml, StringUtils.toXmlStr("<a href='x'>&\""));
        assertEquals("<a href='x'>&\"", StringUtils.xmlStrConver(xml));
    }

    @Test
    public void sitesAndDomains() {
        // The host is chosen by the location code's leading name; a dx_ prefix is removed before
        // matching, and a name with no mapping falls back to a default host.
        assertEquals("http://ivy.pcauto.com.cn/adpuba/show", StringUtils.getSiteShowURL("auto.index.top"));
        assertEquals("http://tga.pcgames.com.cn/adpuba/show", StringUtils.getSiteShowURL("dx_pcgames.index"));
        assertEquals("http://ivy.pconline.com.cn/adpuba/show", StringUtils.getSiteShowURL("zz.index"));
        // The show10 and show2 variants add 10 or 2 to the path.
        assertEquals("http://tga.pcgames.com.cn/adpuba/show10", StringUtils.getSiteShow10URL("pcgames.x"));
        assertEquals("http://ivy.pconline.com.cn/adpuba/show2", StringUtils.getSiteShow2URL("dx_pclady.x"));

        // In these cases some hosts are mapped to another host of the same domain, path and query
        // are dropped, and ##ad=0000 is appended; an unmapped host is kept as given.
        assertEquals("http://www.pcauto.com.cn/##ad=0000", StringUtils.getWebsite("http://price.pcauto.com.cn/?x=1"));
        assertEquals("http://itbbs.pconline.com.cn/##ad=0000", StringUtils.getWebsite("http://bbs.pconline.com.cn/topic/1.html"));
        assertEquals("http://www.example.com/##ad=0000", StringUtils.getWebsite("http://www.example.com/"));

        // The URL's domain is compared with the domain the location code maps to, and the kids
        // code maps to a domain named differently from the code.
        assertTrue(StringUtils.isInSameDomain("http://www.pcauto.com.cn/x", "auto.index.top"));
        assertTrue(StringUtils.isInSameDomain("http://www.pcbaby.com.cn/", "dx_pckids.a"));
        assertFalse(StringUtils.isInSameDomain("http://www.pconline.com.cn/", "zz.a"));
        assertFalse(StringUtils.isInSameDomain(" ", "pc.a"));
        // The dx prefix works with or without its underscore, and a code with no name part gives
        // null.
        assertEquals("pcbaby", StringUtils.getDomainByLocation("dxpckids.a"));
        assertEquals("pcauto", StringUtils.getDomainByLocation("dx_auto.index.top"));
        assertEquals("pconline", StringUtils.getDomainByLocation("zz.a"));
        assertNull(StringUtils.getDomainByLocation("..."));

        // isPcDomain finds an http link to the domain anywhere in the text, ignoring case, but not
        // an https link.
        assertTrue(StringUtils.isPcDomain("see HTTP://www.PCauto.com.cn"));
        assertFalse(StringUtils.isPcDomain("https://www.pcauto.com.cn"));
        // isValidatePcUrl accepts http and https and even an empty first host label, but the host
        // must end in the domain followed by .com.cn itself; a host continuing past that fails.
        assertTrue(StringUtils.isValidatePcUrl("https://www.pclady.com.cn/x"));
        assertTrue(StringUtils.isValidatePcUrl("http://.pcvideo.com.cn"));
        assertFalse(StringUtils.isValidatePcUrl("http://www.pclady.com/"));
        assertFalse(StringUtils.isValidatePcUrl("http://www.pclady.com.cn.example.com/"));
        assertFalse(StringUtils.isValidatePcUrl(null));
    }

    @Test
    public void valuesAndParameters() {
        // Text is trimmed before parsing, and bad or null text gives the default.
        assertEquals(12, StringUtils.intValue(" 12 ", 0));
        assertEquals(5, StringUtils.intValue("x", 5));
        assertEquals(5, StringUtils.intValue(null, 5));
        assertEquals(1.5, StringUtils.doubleValue(" 1.5", 0d), 0);
        assertEquals(2, StringUtils.doubleValue("", 2d), 0);
        assertEquals(9, StringUtils.longValue(" 9 ", 0));
        assertEquals(4, StringUtils.longValue("q", 4));
        // getBoolean accepts true in any case and 1, and blank text returns the default; other
        // words such as yes give false even when the default is true.
        assertTrue(StringUtils.getBoolean(" TRUE ") && StringUtils.getBoolean("1") && StringUtils.getBoolean(" ", true));
        assertFalse(StringUtils.getBoolean("yes", true) || StringUtils.getBoolean(null));

        // An 11-digit number starting with 1 and the number with a three-digit area code pass; one
        // starting with 2 and the one with a four-digit code and six-digit number fail.
        assertTrue(StringUtils.isPhoneNumberValid("13812345678"));
        assertTrue(StringUtils.isPhoneNumberValid("020-12345678"));
        assertFalse(StringUtils.isPhoneNumberValid("23812345678"));
        assertFalse(StringUtils.isPhoneNumberValid("0201-123456"));

        // Items are joined with commas, and null items are written as null; a null list gives
        // null.
        assertEquals("a,null,b", StringUtils.listToString(asList("a", null, "b")));
        assertNull(StringUtils.listToString(null));
        // The search text is taken literally, so . is not a regex, and an empty search text leaves
        // the input as it is.
        assertEquals("a[.]b[.]c", StringUtils.replaceAll("a.b.c", ".", "[.]"));
        assertEquals("ab", StringUtils.replaceAll("ab", "", "x"));
        // Returns the named query parameter's value, an empty string when it is present without a
        // value, and null when it is absent.
        assertEquals("1", StringUtils.getHttpUrlParamValue("http://h/p?x=1&y=2", "x"));
        assertEquals("2", StringUtils.getHttpUrlParamValue("http://h/p?x=1&y=2", "y"));
        assertEquals("", StringUtils.getHttpUrlParamValue("http://h/p?x=&y=2", "x"));
        assertNull(StringUtils.getHttpUrlParamValue("http://h/p?x=1", "z"));
    }
}
