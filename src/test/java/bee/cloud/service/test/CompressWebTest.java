/*
 * Runs CompressWeb in a separate JVM inside a temporary project. It checks the minified copies
 * written from src/main/resources/static into web: comments and blank lines dropped, leading
 * indentation removed, and a // inside a string kept.
 */
package bee.cloud.service.test;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressWebTest {
	@TempDir
	Path dir;

	void write(String name, String text) throws Exception {
		Path p = dir.resolve("src/main/resources/static/" + name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
	}

	String read(String name) throws Exception {
		return Files.readString(dir.resolve("web/" + name));
	}

	@Test
	void compressesWebScriptsIntoProjectWebFolder() throws Exception {
		write("a.js", "/* head */\nvar a = 1; // one\n\n   var u = 'http://x//y';\n");
		write("css/b.css", "/* c */\nbody {\n  color: red;\n}\n");
		write("c.html", "<!-- note -->\n<p>hi</p>\n\n<script>\n  // s\n  go();\n</script>\n");
		// The child process runs with the temp dir as its working directory, which is where web
		// appears; stderr is merged so that reading stdout drains everything and the log shows on
		// failure.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CompressWeb.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes());
		assertThat(p.waitFor()).as(log).isZero();
		assertThat(read("a.js")).isEqualTo("var a = 1;\nvar u = 'http://x//y';\n");
		assertThat(read("css/b.css")).isEqualTo("body {\ncolor: red;\n}\n");
		assertThat(read("c.html")).isEqualTo("<p>hi</p>\n<script>\ngo();\n</script>\n");
		// Nothing else is created at the project root.
		assertThat(dir.toFile().list()).containsExactlyInAnyOrder("src", "web");
	}
}
