// Stand-in for the bee framework's repeating background job: only the members this module calls.
package bee.tool.task;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在后台线程中反复执行 go()，直到返回 true；异常结束循环并记录。
 */
public abstract class Repeat {

	private static final Logger LOG = LoggerFactory.getLogger(Repeat.class);

	/** @return true 表示结束 */
	public abstract boolean go();

	public void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!go()) {
						// 继续下一轮
					}
				} catch (Throwable e) {
					LOG.error("repeat stopped: " + e.getMessage(), e);
				}
			}
		}, "bee-repeat");
		t.setDaemon(true);
		t.start();
	}

	/** 线程安全的序号：1, 2, 3... */
	public static class Counter {
		private final AtomicInteger n = new AtomicInteger();

		public int serial() {
			return n.incrementAndGet();
		}
	}
}
