// Stand-in for the bee framework's system information.
package bee.cloud.config;

public class BSystem {
	public static String getApplicationName() {
		return BConfig.asText("spring.application.name");
	}
}
