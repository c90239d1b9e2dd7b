// Stand-in for the bee framework's timed task: only the members this module calls.
package bee.tool.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务：立即执行一次 go()，之后每隔 seconds 秒再执行；异常只记录，不影响后续执行。
 */
public abstract class Task {

	private static final Logger LOG = LoggerFactory.getLogger(Task.class);

	protected abstract void go();

	public void start(int seconds) {
		ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "bee-task");
			t.setDaemon(true);
			return t;
		});
		ses.scheduleAtFixedRate(() -> {
			try {
				go();
			} catch (Throwable e) {
				LOG.error("task error: " + e.getMessage(), e);
			}
		}, 0, seconds, TimeUnit.SECONDS);
	}
}
