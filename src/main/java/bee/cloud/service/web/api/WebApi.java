/*
 * Gives the folder that holds the project's business scripts.
 */
package bee.cloud.service.web.api;

/**
 * 业务脚本
 */
public class WebApi {

	/** 项目中业务脚本所在的目录 */
	public static String getRootPath() {
		// Backslashes become slashes, so a working directory of C:\app gives
		// C:/app/src/main/resources/static; the result depends on where the JVM was started.
		return System.getProperty("user.dir").replace('\\', '/') + "/src/main/resources/static";
	}
}
