/*
 * Extends the commons-lang StringUtils with random token generation and filtering, plus URL
 * encoding and XML escaping that pass blank input through unchanged. It adds lenient number and
 * boolean parsing, query-parameter extraction and literal replacement. Several methods read a
 * location code and map its site code to a domain, a show endpoint or a host fragment. The site
 * code is the text before the first '.', or after the first '_' for codes starting with "dx".
 * getWebsite reduces a page URL to its site root and maps it through the WEBSITE table.
 */
package cn.melneria.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Charset used by the one-argument URL encode and decode methods.
     */
    public static final String DEF_CHARSET = "utf-8";


    /**
     * Alphabet for makeRand and for the allowed-character test in filterUuid.
     */
    private static final String UUID_TPL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWZYX1234567890";
    private static final int UUID_TPL_LEN = UUID_TPL.length();
    /**
     * Length of makeUuid tokens, and the only property isUuid checks besides non-blankness.
     */
    private static final int UUID_LEN = 32;
    private static final SecureRandom UUID_RAND = new SecureRandom();

    public static final String makeUuid() {
        return makeRand(UUID_LEN);
    }

    /**
     * Keeps characters found in UUID_TPL plus - _ : @ . and drops everything else; null stays
     * null.
     */
    public static final String filterUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : uuid.toCharArray()) {
            if (UUID_TPL.contains(String.valueOf(c)) || c == '-' || c == '_' || c == ':' || c == '@' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Draws each character uniformly from UUID_TPL with SecureRandom; a len of 0 or less gives an
     * empty string.
     */
    public static final String makeRand(int len) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < len) {
            sb.append(UUID_TPL.charAt(UUID_RAND.nextInt(UUID_TPL_LEN)));
        }
        return sb.toString();
    }

    public static final boolean isUuid(String str) {
        return isNotBlank(str) && str.length() == UUID_LEN;
    }

    /**
     * URLEncoder turns spaces into '+', which is rewritten as %20; a literal '+' in the input is
     * already encoded as %2B, so it is not affected.
     */
    public static final String URLEncode(String str) {
        return URLEncode(str, DEF_CHARSET).replace("+", "%20");
    }

    /**
     * An unsupported charset prints the error and returns null.
     */
    public static final String URLEncode(String str, String charset) {
        //自带ISEMPTY处理.
        if (isBlank(str)) {
            return str;
        }
        try {
            return URLEncoder.encode(str, charset);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static final String URLDecode(String str) {
        return URLDecode(str, DEF_CHARSET);
    }

    public static final String URLDecode(String str, String charset) {
        //自带ISEMPTY处理.
        if (isBlank(str)) {
            return str;
        }
        try {
            return URLDecoder.decode(str, charset);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Compares the two byte arrays after decoding both with the platform default charset.
     */
    public static final boolean byteEquals(byte[] o1, byte[] o2) {
        return new String(o1).equals(new String(o2));
    }

    /**
     * '&' is replaced first, so the ampersands of the entities added by the later replacements are
     * not escaped again.
     */
    public static final String toXmlStr(String str) {
        //自带ISEMPTY处理.
        if (isBlank(str)) {
            return str;
        }
//        &amp; & ampersand
//        &apos; ' apostrophe
//        &quot; " quotation mark
//        &gt; > greater-than
//        &lt; < less-than
        return str.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace(">", "&gt;").replace("<", "&lt;");
    }

    public static final String xmlStrConver(String str) {
        //自带ISEMPTY处理.
        if (isBlank(str)) {
            return str;
        }
//        &amp; & ampersand
//        &apos; ' apostrophe
//        &quot; " quotation mark
//        &gt; > greater-than
//        &lt; < less-than
        // &amp; is restored last, the reverse of toXmlStr, so an escaped entity is not decoded twice
        return str.replace("&apos;", "'").replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
    }

    public static final String defaultIfBlank(String str, String defaultStr) {
        return isBlank(str) ? defaultStr : str;
    }

    /**
     * Swaps the argument order to call the inherited join(Object[], String).
     */
    public static String join(String separator, Object... array) {
        return join(array, separator);
    }

    public static boolean isPcDomain(String url) {
        Pattern p = Pattern.compile("http://.*\\.(pconline|pcauto|pclady|pcbaby|pcgames|pchouse)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(url);
        return matcher.find();
    }

    public static boolean isValidatePcUrl(String url) {
        if (isNotEmpty(url)) {
            // Requires http or https at the start, then a subdomain of at most 15 word characters
            // (possibly empty), one of the listed site names and ".com.cn", where the host ends. Null
            // or empty returns false.
            Pattern p = Pattern.compile("^http(s)?://\\w{0,15}\\.(pconline|pcauto|pclady|pcbaby|pcgames|pchouse|pcvideo)\\.com\\.cn([:/?#]|$)", Pattern.CASE_INSENSITIVE);
            return p.matcher(url).find();
        }
        return false;
    }

    /**
     * Maps a site root, in the form getWebsite produces, to the address returned in its place.
     */
    public static final Map<String, String> WEBSITE = new HashMap<>();

    static {
        WEBSITE.put("http://bbs.pconline.com.cn/", "http://itbbs.pconline.com.cn/");
        WEBSITE.put("http://roadtest.pcauto.com.cn/", "http://www.pcauto.com.cn/pingce/");
        WEBSITE.put("http://drivers.pcauto.com.cn/", "http://www.pcauto.com.cn/drivers/");
        WEBSITE.put("http://dota.pcgames.com.cn/", "http://fight.pcgames.com.cn/warcraft/dota/");
    }

    /**
     * For example "dx_xyz.top" gives site code "xyz". A code without '.' throws
     * StringIndexOutOfBoundsException, and unknown codes get the final default endpoint.
     */
    public static String getSiteShowURL(String url) {
        String site = null;
        if (url.startsWith("dx")) {
            site = url.split("_")[1];
            site = site.substring(0, site.indexOf("."));
        } else {
            site = url.substring(0, url.indexOf("."));
        }
        if ("pc".equals(site)) {
            return "http://ivy.pconline.com.cn/adpuba/show";
        } else if ("auto".equals(site)) {
            return "http://ivy.pcauto.com.cn/adpuba/show";
        } else if ("pclady".equals(site)) {
            return "http://ivy.pclady.com.cn/adpuba/show";
        } else if ("pckids".equals(site)) {
            return "http://ivy.pcbaby.com.cn/adpuba/show";
        } else if ("pchouse".equals(site)) {
            return "http://ivy.pchouse.com.cn/adpuba/show";
        } else if ("pcgames".equals(site)) {
            return "http://tga.pcgames.com.cn/adpuba/show";
        }
        return "http://ivy.pconline.com.cn/adpuba/show";
    }

    /**
     * Same site-code parsing as getSiteShowURL; only one site code selects a different endpoint.
     */
    public static String getSiteShow10URL(String url) {
        String site = null;
        if (url.startsWith("dx")) {
            site = url.split("_")[1];
            site = site.substring(0, site.indexOf("."));
        } else {
            site = url.substring(0, url.indexOf("."));
        }
        if ("pcgames".equals(site)) {
            return "http://tga.pcgames.com.cn/adpuba/show10";
        }
        return "http://ivy.pconline.com.cn/adpuba/show10";
    }

    /**
     * Same parsing and same single special case as getSiteShow10URL, for the show2 endpoints.
     */
    public static String getSiteShow2URL(String url) {
        String site = null;
        if (url.startsWith("dx")) {
            site = url.split("_")[1];
            site = site.substring(0, site.indexOf("."));
        } else {
            site = url.substring(0, url.indexOf("."));
        }
        if ("pcgames".equals(site)) {
            return "http://tga.pcgames.com.cn/adpuba/show2";
        }
        return "http://ivy.pconline.com.cn/adpuba/show2";
    }

    public static String getWebsite(String url) {
        // get website url
        String website = url.substring(0, url.indexOf("/", "http://".length() + 1) + 1);
        // replace removes every occurrence of the root, not only the leading one.
        String tmp = url.replace(website, "");
        if (tmp.isEmpty() || tmp.startsWith("?") || tmp.startsWith("#")) {
            if (website.indexOf(".pconline") > -1) {
                website = "http://www.pconline.com.cn/";
            } else if (website.indexOf(".pcauto") > -1) {
                website = "http://www.pcauto.com.cn/";
            } else if (website.indexOf(".pclady") > -1) {
                website = "http://www.pclady.com.cn/";
            } else if (website.indexOf(".pcbaby") > -1) {
                website = "http://www.pcbaby.com.cn/";
            } else if (website.indexOf(".pcgames") > -1) {
                website = "http://www.pcgames.com.cn/";
            } else if (website.indexOf(".pchouse") > -1) {
                website = "http://www.pchouse.com.cn/";
            }
        }
        if (WEBSITE.containsKey(website)) {
            return WEBSITE.get(website) + "##ad=0000";
        }
        return website + "##ad=0000";
    }

    /**
     * Whitespace is trimmed before parsing, so "  " trims to empty and fails; any parse failure
     * returns def.
     */
    public static int intValue(String v, int def) {
        if (v == null || v.length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Same rules as intValue; def is unboxed when it is returned.
     */
    public static double doubleValue(String v, Double def) {
        if (v == null || v.length() == 0) {
            return def;
        }
        try {
            return Double.valueOf(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long longValue(String v, long def) {
        if (v == null || v.length() == 0) {
            return def;
        }
        try {
            return Long.valueOf(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * matches() needs the whole string to fit one alternative. The first is an 11-character mobile
     * form beginning with 1; the second is a landline with an area code of 3 or 4 digits starting
     * with 0, a hyphen and 7 or 8 digits. Spaces or a country prefix fail, and null throws
     * NullPointerException.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        boolean isValid = false;
        // 判断是否是手机号码或带区号的固定电话号码
        String expression = "^[1][0,1,2,3,4,5,6,7,8,9][0-9]{9}|[0]{1}[0-9]{2,3}-[0-9]{7,8}$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(phoneNumber);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Comma-joins in list order; null elements appear as "null", and an empty list gives an empty
     * string.
     */
    public static String listToString(List<String> stringList) {
        if (stringList == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean flag = false;
        for (String string : stringList) {
            if (flag) {
                result.append(",");
            } else {
                flag = true;
            }
            result.append(string);
        }
        return result.toString();
    }

    /**
     * 需要传入参数名，取到的是参数的值，没有做urldecode
     *
     * @param url
     * @param paramName
     * @return
     */
    public static String getHttpUrlParamValue(String url, String paramName) {
        // paramName is inserted into the regex unchanged, so its characters are read as regex
        // syntax. The lazy group stops at the next '&' or else runs to the end, so "?a=1&b=2"
        // gives "1" for a and "2" for b. A fragment after the last value stays in the result, and
        // a missing name returns null.
        Pattern p = Pattern.compile(MessageFormat.format("(&|\\?)+{0}=((.*?&)|(.*$))", paramName));
        Matcher m = p.matcher(url);
        if (m.find()) {
            String find = m.group();
            find = find.substring(1);
            if (find.endsWith("&")) {
                find = find.substring(0, find.length() - 1);
            }
            return find.replace(MessageFormat.format("{0}=", paramName), "").replace("&", "");
        } else {
            return null;
        }
    }

    /**
     * Only "1" or "true", trimmed and in any case, give true; any other non-blank text gives
     * false, and def applies only to blank input.
     */
    public static boolean getBoolean(String booleanValue, boolean def) {
        if (isNotBlank(booleanValue)) {
            String b = booleanValue.trim().toLowerCase();
            return "1".equals(b) || "true".equals(b);
        } else {
            return def;
        }
    }

    public static boolean getBoolean(String booleanValue) {
        return getBoolean(booleanValue, false);
    }

    // 按字面内容替换，不使用正则
    public static final String replaceAll(String input, String pattern, String newPattern) {
        StringBuilder result = new StringBuilder();
        int startIdx = 0;
        int idxOld = 0;
        // 空串处处都能匹配，循环不会前进：同父类replace，原样返回
        if ("".equals(pattern)) {
            return input;
        }
        try {

            // Scans left to right without overlaps, so replacing "aa" with "b" in "aaa" gives
            // "ba". A null input or pattern throws inside the try, and the method then returns an
            // empty string.
            while ((idxOld = input.indexOf(pattern, startIdx)) >= 0) {
                result.append(input.substring(startIdx, idxOld));
                result.append(newPattern);
                startIdx = idxOld + pattern.length();
            }
            result.append(input.substring(startIdx));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Site codes are parsed as in getSiteShowURL and mapped to a host fragment. An unknown code
     * maps to null, which contains treats as no match, so false is returned.
     */
    public static boolean isInSameDomain(String url, String adLocation) {
        if (isNotBlank(url) && isNotBlank(adLocation)) {
            if (startsWith(adLocation, "dx")) {
                adLocation = adLocation.split("_")[1];
            }
            Map<String, String> map = new HashMap<>();
            map.put("pc", ".pconline.");
            map.put("auto", ".pcauto.");
            map.put("pclady", ".pclady.");
            map.put("pckids", ".pcbaby.");
            map.put("pchouse", ".pchouse.");
            map.put("pcgames", ".pcgames.");
            String site = adLocation.substring(0, adLocation.indexOf("."));
            return contains(url, map.get(site));
        }
        return false;
    }


    public static String getDomainByLocation(String location) {
        // 按位置名的第一段映射站点域名
        String[] strs = location.split("\\.");
        // String.split never returns null; an empty array comes only from input made entirely of
        // dots, such as ".", where every piece is a trailing empty string.
        if (strs == null || strs.length == 0) {
            return null;
        } else {
            if (strs[0].startsWith("dx")) {
                // Every "dx" in the first segment is removed, and the site code follows the first
                // '_' where there is one; unmatched segments fall back to the default site.
                strs[0] = strs[0].replace("dx", "");
                strs[0] = strs[0].substring(strs[0].indexOf("_") + 1);
            }
            switch (strs[0]) {
                case "pc":
                    return "pconline";
                case "auto":
                    return "pcauto";
                case "pclady":
                    return "pclady";
                case "pckids":
                    return "pcbaby";
                case "pchouse":
                    return "pchouse";
                case "pcgames":
                    return "pcgames";
                default:
                    return "pconline";
            }
        }
    }


    public static void main(String[] args) {
    }


}
