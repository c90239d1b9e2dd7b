/*
 * On node startup, schedules the dictionary load. go creates at most one DictTask under a class
 * lock and starts it, and the task calls Dict.init until isRun is set.
 */
package bee.cloud.service.init;

import bee.cloud.config.tool.Dict;
import bee.cloud.service.BeeApplication;
import bee.tool.timer.Task;

/**
 * 结点启动
 */
public class DictInit implements BeeApplication.Binit {

	private static boolean isRun = false;
	private static Task task = null;

	@Override
	public void go() {
		synchronized (DictInit.class) {
			if(task==null && !isRun) {
				task = new DictTask();
				task.start(1800);
			}
		}
	}

	public static class DictTask extends Task {
		@Override
		protected void go() {
			// isRun keeps Dict.init from running again on any later run of the task.
			if(!isRun) {
				//初始化字典
				Dict.init();
				isRun = true;
			}
		}
	}
}
