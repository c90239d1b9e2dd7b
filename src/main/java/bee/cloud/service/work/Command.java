/*
 * Runs a list of shell commands as a child process in the project directory and passes each line
 * of standard output to a Listener, followed by "end". execute chooses the Windows or Linux path
 * from os.name; on any other system nothing runs. Each chain starts with a cd into the project
 * root and joins the commands with &&, so a failing step stops the steps after it.
 */
package bee.cloud.service.work;

import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public abstract class Command {
	private String projectPath;

	public void setProjectRoot(String path) {
		projectPath = path;
	}

	public void execute(Listener listener, String... command) {
		String os = System.getProperty("os.name");
		os = os.toLowerCase();
		Tool.Log.info(os);
		if (os.startsWith("windows")) {
			executeWindow(listener, command);
		} else if (os.startsWith("linux")) {
			executeLinux(listener, command);
		}
	}

	public void executeLinux(Listener listener, String... command) {
		StringBuilder cmds = new StringBuilder();
		// Uses the project root set through setProjectRoot, or the working directory, as chosen by
		// Tool.Value.toSingle.
		String usrDir = Tool.Value.toSingle(projectPath, System.getProperty("user.dir"));
		cmds.append("cd " + usrDir);
		for (String cmd : command) {
			if (Format.isEmpty(cmd))
				continue;
			// Any command whose trimmed, lower-cased text starts with "rm" aborts the whole run
			// before anything executes. This covers "  RM -rf x" and also "rmdir".
			if (cmd.trim().toLowerCase().startsWith("rm")) {
				throw new BeeException("不允许执行rm命令");
			}
			if (cmds.length() > 0) {
				cmds.append(" && ");
			}
			cmds.append(cmd.trim());
		}
		Tool.Log.info(cmds);
		Process process;
		try {
			// 执行命令, 返回一个子进程对象（命令在子进程中执行）
			process = new ProcessBuilder("/bin/sh", "-c", cmds.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();

			/***************
			 * 读取输出
			 ***************/

			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			// Standard error is discarded, so only stdout reaches the listener. It is read to the
			// end before waitFor, so the child cannot block on a full pipe.
			LineNumberReader input = new LineNumberReader(ir);
			String line;
			while ((line = input.readLine()) != null) {
				listener.log(line);
			}
			input.close();
			// The exit code is only logged, so a non-zero status does not raise an error.
			int waitFor = process.waitFor();
			Tool.Log.info("waitFor:{}", waitFor);
			listener.log("end");

		} catch (Exception e) {
			throw new BeeException(e);
		}

	}

	private void executeWindow(Listener listener, String... command) {
		StringBuilder cmds = new StringBuilder();
		cmds.append("cd " + projectPath);
		for (String cmd : command) {
			if (Format.isEmpty(cmd))
				continue;
			// On Windows, any command starting with "del" aborts the run before execution.
			if (cmd.trim().toLowerCase().startsWith("del")) {
				throw new BeeException("不允许执行rm命令");
			}
			cmds.append(" && ").append(cmd.trim());
		}
		Process pr = null;
		try {
			Runtime rt = Runtime.getRuntime();
			// Switches to drive e: through cmd /c, then runs the cd chain.
			pr = rt.exec("cmd /c e: & " + cmds);

			// Output is decoded as GBK.
			BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream(), "GBK"));

			String line = null;
			while ((line = input.readLine()) != null) {
				Tool.Log.info(line);
				listener.log(line);
			}
			// Unlike the Linux path, "end" is sent before waiting for the process to exit.
			listener.log("end");
			pr.waitFor();
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}

	public interface Listener {
		void log(String log);
	}
}
