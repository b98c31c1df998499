/*
 * Turns free-form Chinese region text into a province plus an optional city, and offers checks on
 * such names. format strips whitespace and finds the first Province whose pattern matches. It then
 * removes that prefix and maps the rest either to a known prefecture seat from the static map or
 * to the rest itself with 市 appended. The six special provinces get a city named after the
 * province. The quiet and ignore variants wrap format so that it returns null or the input instead
 * of throwing, and the request and IP variants first look up a location through IpService.
 */
package cn.melneria.common.util;

import cn.melneria.common.exception.AreaNameFormatException;
import cn.melneria.whoisfront.publisher.IpService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AreaUtils {

	/**
	 * Per-province sets of known prefecture seats, each with a pattern for the prefecture name;
	 * the static block gives every Province a set, so map.get never returns null for an enum
	 * value.
	 */
	private static final Map<Province, Set<City>> map;

	/**
	 * Provinces treated as a single city: format pairs them with a City of the same name, and
	 * isSpecialCity looks for their literal names.
	 */
	private static final Province[] special = { Province.Beijin, Province.Shanghai, Province.Tianjin, Province.Chongqing, Province.Hongkong, Province.Aoemen };

	static {

		map = new HashMap<Province, Set<City>>();

		for (Province province : Province.values()) {
			map.put(province, new HashSet<City>());
		}

		// Each pattern accepts the prefecture name with its optional ethnic and 自治州 suffixes, and
		// the City name is the seat reported for it, e.g. a residue starting with 延边 yields 延吉市.
		map.get(Province.Jilin).add(new City("延吉市", "^延边(朝鲜族)?(自治)?(州)?"));

		map.get(Province.Hubie).add(new City("恩施市", "^恩施(土家)?(族苗族)?(自治)?(州)?"));
		map.get(Province.Hunan).add(new City("吉首市", "^湘西(土家)?(族苗族)?(自治)?(州)?"));

		map.get(Province.Sichuan).add(new City("马尔康市", "^阿坝(藏族)?(羌族)?(自治)?(州)?"));
		map.get(Province.Sichuan).add(new City("康定市", "^甘孜(藏族)?(自治)?(州)?"));
		map.get(Province.Sichuan).add(new City("西昌市", "^凉山(彝族)?(自治)?(州)?"));

		map.get(Province.Guizhou).add(new City("凯里市", "^黔东南(苗族侗族)?(自治)?(州)?"));
		map.get(Province.Guizhou).add(new City("都匀市", "^黔南(布依族苗族)?(自治)?(州)?"));
		// The only entry with a separate apiOutName, and its pattern also accepts the seat alone:
		// 贵州兴义 leaves residue 兴义, which matches (^兴义)市? and yields 黔西南州兴义市 with short name 兴义市.
		map.get(Province.Guizhou).add(new City("黔西南州兴义市", "兴义市", "(^黔西南(布依族苗族)?(自治州)?(兴义|兴义市)?)|(^兴义)市?"));

		map.get(Province.Yunnan).add(new City("楚雄市", "^楚雄(彝族)?(自治)?(州)?"));
		map.get(Province.Yunnan).add(new City("红河州", "^红河(哈尼族彝族)?(自治)?(州)?"));
		map.get(Province.Yunnan).add(new City("文山市", "^文山(壮族苗族)?(自治)?(州)?"));
		map.get(Province.Yunnan).add(new City("景洪市", "^西双版纳(傣族)?(自治州)?"));
		map.get(Province.Yunnan).add(new City("大理市", "^大理(白族)?(自治)?(州)?"));
		map.get(Province.Yunnan).add(new City("芒市", "^德宏(傣族景颇族)?(自治)?(州)?"));
		map.get(Province.Yunnan).add(new City("泸水市", "^怒江(僳僳族)?(自治)?(州)?"));
		map.get(Province.Yunnan).add(new City("香格里拉市", "^迪庆(藏族)?(自治)?(州)?"));

		map.get(Province.Gansu).add(new City("临夏市", "^临夏(回族)?(自治)?(州)?"));
		map.get(Province.Gansu).add(new City("合作市", "^甘南藏族(自治)?(州)?"));

		map.get(Province.Qinghai).add(new City("共和县", "^海南藏族(自治)?(州)?"));
		map.get(Province.Qinghai).add(new City("海晏县", "^海北藏族(自治)?(州)?"));
		map.get(Province.Qinghai).add(new City("德令哈市", "^海西(蒙古族藏族)?(自治)?(州)?"));
		map.get(Province.Qinghai).add(new City("同仁县", "^黄南(藏族)?(自治)?(州)?"));
		map.get(Province.Qinghai).add(new City("玛沁县", "^果洛(藏族)?(自治)?(州?)"));
		map.get(Province.Qinghai).add(new City("玉树市", "^玉树(藏族)?(自治)?(州)?"));

		map.get(Province.Sinkiang).add(new City("伊宁市", "^伊犁哈萨克(自治)?(州)?"));
		map.get(Province.Sinkiang).add(new City("博乐市", "^博尔塔拉蒙古(自治)?(州)?"));
		map.get(Province.Sinkiang).add(new City("昌吉市", "^昌吉(回族)?(自治)?(州)?"));
		map.get(Province.Sinkiang).add(new City("库尔勒市", "^巴音郭楞蒙古(自治)?(州)?"));
		map.get(Province.Sinkiang).add(new City("阿图什市", "^克孜勒苏柯尔克孜(自治)?(州)?"));

	}

	public static AreaDetail formatByIp(String ip) throws AreaNameFormatException {
		// The location string goes straight into format, so a blank or unrecognised location
		// throws AreaNameFormatException.
		return format(IpService.getInstance().getLocation(ip, null, 2));
	}

	public static AreaDetail format(HttpServletRequest request) throws AreaNameFormatException {
		return formatByIp(IpService.getInstance().getIP(request));
	}

	public static Set<String> formatIgnore(Collection<String> coll) {
		Set<String> set = new HashSet<String>();
		for (String area : coll) {
			// Entries that cannot be formatted are kept unchanged rather than dropped, and entries
			// that normalise to the same text collapse in the set.
			set.add(formatIgnore(area));
		}
		return set;
	}

	public static String formatIgnore(String areaName) {
		return formatQuietly(areaName, areaName);
	}

	public static Set<String> formatQuietly(Collection<String> colls) {
		Set<String> set = new HashSet<String>();
		for (String area : colls) {
			// Unlike formatIgnore, entries that fail to format are left out of the result.
			AreaDetail detail = formatQuietly(area);
			if (detail != null) {
				set.add(detail.toString());
			}
		}
		return set;
	}

	public static String formatQuietly(String src, String defaultValue) {
		AreaDetail detail = formatQuietly(src);
		return detail == null ? defaultValue : detail.toString();
	}

	public static AreaDetail formatQuietly(String src) throws AreaNameFormatException {
		try {
			// The checked exception from format becomes null, which the overloads above turn into
			// a default value or a skipped entry.
			return format(src);
		} catch (AreaNameFormatException e) {
			return null;
		}
	}

	public static AreaDetail format(String province, String city) throws AreaNameFormatException {
		// Blank or null parts become empty strings before joining, so format(null, "广州") is
		// format("广州"), which matches no province and throws.
		return format(StringUtils.defaultIfBlank(province, "") + StringUtils.defaultIfBlank(city, ""));
	}

	public static AreaDetail format(String src) throws AreaNameFormatException {

		if (StringUtils.isBlank(src)) {
			throw new AreaNameFormatException("需要格式地区不能为空");
		}
		// All whitespace is removed before matching, so 广  东省 becomes 广东省.
		String areaName = src.replaceAll("\\s*", "");

		Province province = Province.of(areaName);
		if (province == null) {
			throw new AreaNameFormatException("地区格式不正确：" + src);
		}

		if (ArrayUtils.contains(special, province)) {
			// Any text after the province is ignored here, e.g. 北京朝阳 gives province 北京市 with city
			// 北京市.
			return new AreaDetail(province, new City(province.getName()));
		}

		City city = null;
		// Non-special patterns all start with ^, so only the leading province text is removed:
		// 广东省广州 leaves 广州. A blank residue, as for 广东省, leaves city null.
		String residue = areaName.replaceAll(province.regx, "");
		if (StringUtils.isNotBlank(residue)) {

			for (City mapped : map.get(province)) {
				// Each mapped pattern is tried with find against the residue, e.g. 四川凉山彝族自治州
				// leaves 凉山彝族自治州 and selects 西昌市; the loop stops at the first match.
				if (matcher(mapped.regx, residue)) {
					city = mapped;
					break;
				}
			}

			// no known autonomous-prefecture mapping: use the residue itself as the city name
			if (city == null) {
				// 市 is appended only when it is missing, so 广州 becomes 广州市 and 牡丹江市 stays as it
				// is; with a null regex, getApiOutName strips the 市 again.
				city = new City(residue += residue.endsWith("市") ? "" : "市", null);
			}
		}

		return new AreaDetail(province, city);
	}

	public static boolean isProvince(String province) {
		if (StringUtils.isBlank(province)) {
			return false;
		}

		for (Province p : Province.values()) {
			// matches needs the whole string to fit a pattern, and no special name may appear: 广东省
			// is true, 广东省海珠市 is false because of the extra text, and 北京 is false because it is
			// special.
			if (province.matches(p.regx) && !isSpecialCity(province)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isSpecialCity(String area) {
		for (Province s : special) {
			// The special provinces' patterns are plain names without regex syntax, so contains
			// checks them as literal text; area must not be null.
			if (area.contains(s.regx)) {
				return true;
			}
		}
		return false;
	}

	public static Set<String> findOwnCity(String province, Set<String> citySet) {
		if (StringUtils.isBlank(province)) {
			return Collections.emptySet();
		}

		if (org.apache.commons.collections.CollectionUtils.isEmpty(citySet)) {
			return Collections.emptySet();
		}

		Set<String> citys = new HashSet<String>();
		for (String area : citySet) {
			// Keeps entries that start with the province text but do not equal it, e.g. 广东省 with
			// {广东省, 广东省广州市, 广西} yields {广东省广州市}.
			if (!province.equals(area)) {
				if (area.startsWith(province)) {
					citys.add(area);
				}
			}
		}
		return citys;
	}

	private static boolean matcher(String regex, String area) {
		// The pattern is compiled on each call and applied with find, so unanchored patterns match
		// anywhere in the text.
		Pattern p = Pattern.compile(regex);
		return p.matcher(area).find();
	}

	public static interface AreaName {
		public String getName();

		public String getApiOutName();
	}

	/**
	 * Immutable pair built only by format; city is null when no text followed the province.
	 */
	public static class AreaDetail implements Comparable<AreaDetail> {

		public static final String CHINA = "全国";

		private final City city;
		private final Province province;

		private AreaDetail(Province province, City city) {
			this.city = city;
			this.province = province;
		}

		public Province getP() {
			return province;
		}

		public City getC() {
			return city;
		}

		public String getProvince() {
			// String.valueOf turns a null part into the text null, while the getSimple methods
			// return null.
			return String.valueOf(province);
		}

		public String getCity() {
			return String.valueOf(city);
		}

		public String getSimpleProvince() {
			return province == null ? null : province.getApiOutName();
		}

		public String getSimpleCity() {
			return city == null ? null : city.getApiOutName();
		}

		@Override
		public int compareTo(AreaDetail detail) {
			// Orders by the joined name; a null argument compares as equal instead of throwing.
			return detail == null ? 0 : this.toString().compareTo(detail.toString());
		}

		@Override
		public String toString() {
			// The LinkedHashSet drops a city name equal to the province name, so a special area
			// prints 北京市 rather than 北京市北京市; a null city adds only an empty string, giving 广东省.
			Set<String> set = new LinkedHashSet<String>();
			set.add(province != null ? province.getName() : "");
			set.add(city != null ? city.getName() : "");
			return StringUtils.join(set, "");
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(province).append(city).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AreaDetail) {
				AreaDetail detail = (AreaDetail) obj;
				return new EqualsBuilder().append(province, detail.province).append(city, detail.city).isEquals();
			}
			return false;
		}

	}

	/**
	 * Used both for mapped seats, which carry a regex, and for ad hoc results, whose regex is
	 * null.
	 */
	public static final class City implements AreaName {

		private final String regx;
		private final String name;
		private final String apiOutName;

		private City(String name) {
			// Single-name form used for the special provinces: apiOutName is the name without a
			// trailing 市.
			this(name, name.replaceAll("市$", ""), null);
		}

		private City(String name, String regex) {
			this(name, null, regex);
		}

		private City(String name, String apiOutName, String regx) {
			Objects.requireNonNull(name, "city parameter is null");
			this.name = name;
			this.regx = regx;
			this.apiOutName = apiOutName;
		}

		public String getName() {
			return name;
		}

		public String getApiOutName() {
			// A blank apiOutName falls back to the name without a trailing 市, so 西昌市 gives 西昌.
			if (StringUtils.isNotBlank(apiOutName)) {
				return apiOutName;
			}
			return name != null ? name.replaceAll("市$", "") : null;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash use the name and the regex: unmapped cities all have a null regex.
			return obj instanceof City && new EqualsBuilder().append(name, ((City) obj).name).append(regx, ((City) obj).regx).isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(name).append(regx).toHashCode();
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Declaration order matters because of returns the first match; the special six come first,
	 * and their patterns are unanchored plain names.
	 */
	public static enum Province implements AreaName {
		Hongkong("香港", "香港"), Aoemen("澳门", "澳门"), Beijin("北京市", "北京"), Shanghai("上海市", "上海"), Tianjin("天津市", "天津"), Chongqing("重庆市", "重庆"),

		Guangdong("广东省", "^广东省?"), Shandong("山东省", "^山东省?"), Jiangsu("江苏省", "^江苏省?"), Henan("河南省", "^河南省?"),

		Hebei("河北省", "^河北省?"), Zhejiang("浙江省", "^浙江省?"), Shaanxi("陕西省", "^陕西省?"), Hunan("湖南省", "^湖南省?"),

		Fujian("福建省", "^福建省?"), Yunnan("云南省", "^云南省?"), Sichuan("四川省", "^四川省?"), Anhui("安徽省", "^安徽省?"),

		Hainan("海南省", "^海南省?"), Jianxi("江西省", "^江西省?"), Hubie("湖北省", "^湖北省?"), Shanxi("山西省", "^山西省?"),

		Liaoning("辽宁省", "^辽宁省?"), Taiwan("台湾省", "^台湾省?"), Guizhou("贵州省", "^贵州省?"), Gansu("甘肃省", "^甘肃省?"),

		Qinghai("青海省", "^青海省?"), Jilin("吉林省", "^吉林省?"), Heilongjiang("黑龙江省", "^黑龙江省?"),

		Guangxi("广西", "^广西(省)?(壮族)?(自治区)?"), Sinkiang("新疆", "^新疆(省)?(维吾尔)?(自治区)?"), Xizang("西藏",
				"^西藏(省)?(区)?(自治区)?"),

		Ningxia("宁夏", "^宁夏(省)?(回族)?(自治区)?"), InnerMongolia("内蒙古", "^内蒙(古)?(省)?(自治区)?");

		private final String name;
		private final String simple;
		private final String regx;

		private Province(String name, String regx) {
			this.regx = regx;
			this.name = name;
			// Strips one trailing 省 or 市: 广东省 becomes 广东, 北京市 becomes 北京, and 广西 stays unchanged.
			this.simple = name.replaceAll("(省|市)$", "");
		}

		public static Province of(String name) {
			if (StringUtils.isNotBlank(name)) {
				for (Province province : Province.values()) {
					if (matcher(province.regx, name)) {
						return province;
					}
				}
			}

			return null;
		}

		public String getName() {
			return name;
		}

		public String getApiOutName() {
			return simple;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Prints the results of format, isProvince and isSpecialCity for sample inputs; a failure
	 * prints its stack trace and the input to stderr.
	 */
	public static void main(String[] args) throws IOException {
		String[] data = new String[] { "广  东省", "广东广州", "广东省广州", "广东省广州市", "广州", "贵州省黔西南州兴义", "贵州省黔西南州兴义市", "贵州兴义", "贵州兴义市",
				"贵州省兴义市", "贵州贵阳", "贵州省贵阳", "贵州省兴义市", "广东省", "广东", "广东广州", "广西省", "广西壮族自治区", "广西壮族自治区啊啊", "山西省", "北京市",
				"北京", "内蒙古省呼和浩特市", "新疆乌鲁木齐", "内蒙古省呼和浩特市", "内蒙古自治区呼和浩特市", "黑龙江大庆", "黑龙江省牡丹江市" };

		for (String area : data) {
			try {
				System.out.println(area + "\t\t" + format(area));
			} catch (AreaNameFormatException e) {
				e.printStackTrace();
				System.err.println(area);
			}
		}

		String[] provinceData = new String[] { "广东省海珠市", "广东省", "香港", "澳门", "北京" };
		for (String s : provinceData) {
			System.out.println(s + " 省   " + isProvince(s));
		}

		String[] specialCity = new String[] { "广东省海珠市", "广东省", "香港", "澳门", "北京" };
		for (String s : specialCity) {
			System.out.println(s + " 特别   " + isSpecialCity(s));
		}

		System.out.println(isProvince("广东省海珠市"));
		System.out.println(isProvince("广东省海珠市"));
		System.out.println(isProvince("上海市"));
		System.out.println(isProvince("北京"));

	}

}
