/*
 * Tests DictInit, which starts a background task that loads the dictionaries from settings into
 * Dict. The static isRun and task fields are reset by reflection before each test, and Dict is
 * refilled after each. All of this is JVM-wide state shared with other tests.
 */
package bee.cloud.service.init;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import bee.cloud.config.BConfig;
import bee.cloud.config.tool.Dict;
import com.fasterxml.jackson.databind.JsonNode;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class DictInitTest {

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@BeforeEach
	void reset() throws Exception {
		// Back to the never-run state: no task, no completed load, no dictionaries.
		field(DictInit.class, "isRun").set(null, false);
		field(DictInit.class, "task").set(null, null);
		((Map<?, ?>) field(Dict.class, "dicts").get(null)).clear();
	}

	@AfterEach
	void restore() {
		// Refills the dictionaries so later tests in the same JVM find them.
		Dict.init();
	}

	@Test
	void goLoadsDictionariesOnceInBackground() throws Exception {
		new DictInit().go();
		Object task = field(DictInit.class, "task").get(null);
		// A second go keeps the same task, so only one is started.
		new DictInit().go();
		assertThat(field(DictInit.class, "task").get(null)).isSameAs(task);
		// Polls isRun for up to 100 × 50 ms = 5 s while the task loads in the background.
		for (int i = 0; i < 100 && !field(DictInit.class, "isRun").getBoolean(null); i++)
			Thread.sleep(50);
		assertThat(Dict.get("organ_type").getItems()).extracting(Dict.Item::getValue, Dict.Item::getName)
				.containsExactly(tuple("1", "总部"), tuple("2", "分部"));
		((Map<?, ?>) field(Dict.class, "dicts").get(null)).clear();
		// Once isRun is true the task does not load again, so the cleared dictionaries stay empty.
		new DictInit.DictTask().go();
		assertThat(Dict.get("organ_type")).isNull();
	}

	@Test
	void failedInitRunsAgainAtNextPeriod() throws Exception {
		Field root = field(BConfig.class, "root");
		// Forces the settings to load so that real holds the tree rather than null before root is
		// swapped.
		BConfig.getNode("dict");
		Object real = root.get(null);
		DictInit.DictTask task = new DictInit.DictTask();
		try {
			// Every method of the mocked settings tree throws, so the load fails inside the task.
			root.set(null, Mockito.mock(JsonNode.class, i -> {
				throw new IllegalStateException("settings down");
			}));
			assertThatThrownBy(task::go).hasMessage("settings down");
		} finally {
			root.set(null, real);
		}
		// A failed run leaves isRun false, so the next run loads again and only then sets it.
		assertThat(field(DictInit.class, "isRun").get(null)).isEqualTo(false);
		task.go();
		assertThat(Dict.get("organ_type").getItems()).hasSize(2);
		assertThat(field(DictInit.class, "isRun").get(null)).isEqualTo(true);
	}
}
