// Stand-in for the bee framework's static logger: only the members this module calls.
package bee.tool.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

	private static final Logger LOG = LoggerFactory.getLogger(Log.class);

	/** 异常带堆栈输出，其它按文本输出 */
	public static void error(Object o) {
		if (o instanceof Throwable) {
			Throwable t = (Throwable) o;
			LOG.error(t.toString(), t);
		} else {
			LOG.error(String.valueOf(o));
		}
	}
}
