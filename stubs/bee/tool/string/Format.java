// Stand-in for the bee framework's string/format helpers: only the members this module calls.
package bee.tool.string;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import bee.tool.err.BeeException;

/**
 * 字符串与值的格式化工具。
 */
public class Format {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	protected Format() {
	}

	/** null、空白字符串、空集合/Map/数组 为空 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return o.toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean noEmpty(Object o) {
		return !isEmpty(o);
	}

	public static JsonNode strToJson(String s) {
		try {
			return MAPPER.readTree(s);
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	public static boolean strToBoolean(String s, boolean def) {
		if (s != null) {
			s = s.trim();
			if ("true".equalsIgnoreCase(s)) {
				return true;
			}
			if ("false".equalsIgnoreCase(s)) {
				return false;
			}
		}
		return def;
	}

	/** 逗号分隔的列表，去空格、去空项，保持顺序 */
	public static Set<String> strToSet(String s) {
		Set<String> set = new LinkedHashSet<String>();
		if (s != null) {
			for (String item : s.split(",")) {
				item = item.trim();
				if (!item.isEmpty()) {
					set.add(item);
				}
			}
		}
		return set;
	}

	/** 非数字时返回 0 */
	public static long strToLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	public static int[] strTointArray(String s, String regex) {
		String[] parts = s.split(regex);
		int[] arr = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			arr[i] = Integer.parseInt(parts[i].trim());
		}
		return arr;
	}

	public static String formatDate(Date d, String pattern) {
		return new SimpleDateFormat(pattern).format(d);
	}

	/** 值的显示文本：null 为 ""，日期按格式（默认 yyyy-MM-dd HH:mm:ss），数字按 DecimalFormat */
	public static String format(Object value, String pattern) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return formatDate((Date) value, pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern);
		}
		if (value instanceof Number && pattern != null) {
			return new DecimalFormat(pattern).format(value);
		}
		return value.toString();
	}
}
