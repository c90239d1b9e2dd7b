// Stand-in for the bee framework's error monitor: only the members this module calls.
package bee.tool.err;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误计数，供异常处理器继承。
 */
public class ErrMonitor {

	private static final Logger LOG = LoggerFactory.getLogger(ErrMonitor.class);
	private static final AtomicLong COUNT = new AtomicLong();

	public void monitor() {
		LOG.warn("errors so far: {}", COUNT.incrementAndGet());
	}
}
