// Stand-in for the bee framework's exception helper: only the members this module calls.
package bee.tool.err;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/** 异常堆栈文本 */
	public static String getErrorInfo(Throwable t) {
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}
}
