// Stand-in for the bee framework's date wrapper: only the members this module calls.
package bee.tool.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import bee.tool.err.BeeException;

/**
 * 日期：接受 yyyy-MM-dd、yyyy-MM-dd HH:mm、yyyy-MM-dd HH:mm:ss（也可用 '/' 分隔）。
 */
public class Dater {

	private static final DateTimeFormatter[] TIMES = { fmt("uuuu-M-d H:m:s"), fmt("uuuu-M-d H:m") };
	private static final DateTimeFormatter DAY = fmt("uuuu-M-d");

	private final long time;

	private Dater(long time) {
		this.time = time;
	}

	private static DateTimeFormatter fmt(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
	}

	public static Dater instence(String text) {
		if (text == null) {
			throw new BeeException("无法识别的日期[%s]", text);
		}
		String s = text.trim().replace('/', '-');
		ZoneId zone = ZoneId.systemDefault();
		for (DateTimeFormatter f : TIMES) {
			try {
				return new Dater(LocalDateTime.parse(s, f).atZone(zone).toInstant().toEpochMilli());
			} catch (DateTimeParseException e) {
				// 试下一个格式
			}
		}
		try {
			return new Dater(LocalDate.parse(s, DAY).atStartOfDay(zone).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			throw new BeeException("无法识别的日期[%s]", text);
		}
	}

	/** 毫秒时间戳（系统默认时区） */
	public long getTime() {
		return time;
	}
}
