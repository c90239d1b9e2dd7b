/*
 * Tests Command.execute, which runs shell commands in order in the project root and passes each
 * stdout line to a consumer, followed by end.
 */
package bee.cloud.service.work;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import bee.tool.err.BeeException;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
	@TempDir
	Path dir;
	List<String> out = new ArrayList<>();

	List<String> run(String root, String... cmds) {
		Command c = new Command() {
		};
		c.setProjectRoot(root);
		c.execute(out::add, cmds);
		return out;
	}

	@Test
	void runsChainedInProjectRootAndEndsWithEnd() throws Exception {
		String d = dir.toFile().getCanonicalPath();
		// The empty command is skipped, and pwd shows that the commands run in the given root.
		assertThat(run(d, "echo a", "", "pwd")).containsExactly("a", d, "end");
	}

	@Test
	void chainStopsAtFailureAndRootDefaultsToWorkingDir() {
		// false fails, so echo b never runs; a null root falls back to user.dir.
		assertThat(run(dir.toString(), "false", "echo b")).containsExactly("end");
		out.clear();
		assertThat(run(null, "pwd")).containsExactly(System.getProperty("user.dir"), "end");
	}

	@Test
	void outputBeyondThePipeBufferDoesNotHang() {
		// Each command writes 100000 lines; only stdout reaches out, which gives 100000 lines plus
		// end, and the timeout catches a pipe that stops draining.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(dir.toString(), "seq 100000 >&2", "seq 100000"));
		assertThat(out).hasSize(100001).endsWith("100000", "end");
	}

	@Test
	void rmIsRefusedBeforeAnythingRuns() {
		// The rm check ignores case and leading spaces, and it rejects the whole list before touch
		// f can run.
		assertThatThrownBy(() -> run(dir.toString(), "touch f", " RM -rf x")).isInstanceOf(BeeException.class);
		assertThat(new File(dir.toFile(), "f")).doesNotExist();
		assertThat(out).isEmpty();
	}
}
