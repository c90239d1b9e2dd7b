/*
 * Feeds TestAfter a Result holding two s_organ rows as plain maps. It then checks, from captured
 * standard output, that it prints them as a list of TestOrgan beans and returns false.
 */
package bee.cloud.service.after;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.util.Result;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TestAfterTest {

	@Test
	void printsOrganRowsAsBeans() {
		Result r = new Result();
		r.put("s_organ", List.of(Map.of("organid", "o1", "organName", "总部", "organCode", "A", "organType", 1, "status", 0),
				Map.of("organid", "o2", "organName", "分部", "organCode", "B", "organType", 2, "status", 1)));
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so every print reaches buf before it is read; the finally block restores
		// standard output even when go throws.
		System.setOut(new PrintStream(buf, true));
		try {
			assertThat(new TestAfter().go(r, new RequestParam())).isFalse();
		} finally {
			System.setOut(old);
		}
		assertThat(buf.toString().trim()).isEqualTo(
				"[TestOrgan(organid=o1, organName=总部, organCode=A, organType=1, status=0), "
						+ "TestOrgan(organid=o2, organName=分部, organCode=B, organType=2, status=1)]");
	}
}
