/*
 * Prints four results from the common utilities: an area string split into province and city, a
 * large count formatted for display, the id parameter read from a URL, and a fresh UUID.
 */
import cn.melneria.common.util.AreaUtils;
import cn.melneria.common.util.NumberUtils;
import cn.melneria.common.util.StringUtils;

/**
 * Uses the 001_common library as a caller would.
 *
 * java -cp "001_common/target/*:001_common/target/lib/*" examples/CommonExample.java
 */
public class CommonExample {

    public static void main(String[] args) {
        // The detail is printed whole, then through its short province and city getters.
        AreaUtils.AreaDetail area = AreaUtils.format("广东广州");
        System.out.println("area: " + area + " (" + area.getSimpleProvince() + ", " + area.getSimpleCity() + ")");
        System.out.println("views: " + NumberUtils.display(123456789L));
        System.out.println("parameter id: " + StringUtils.getHttpUrlParamValue("http://www.example.com/list?id=42&page=2", "id"));
        System.out.println("new uuid: " + StringUtils.makeUuid());
    }
}
