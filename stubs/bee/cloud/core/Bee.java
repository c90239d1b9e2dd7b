// Stand-in for the bee framework's runtime: start flag and the current request.
package bee.cloud.core;

import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.RequestParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Bee {
	private static volatile boolean started = false;

	public static boolean isStarted() {
		return started;
	}

	public static void setStarted(boolean started) {
		Bee.started = started;
	}

	/** 当前请求的参数，没有请求时为null */
	public static RequestParam getRequestParam() {
		return BusinessManage.inst().getRequestParam();
	}

	public static Resreq getResreq() {
		return BusinessManage.inst().getResreq();
	}

	public interface Resreq {
		HttpServletRequest getHttpServletRequest();

		HttpServletResponse getHttpServletResponse();

		RequestParam getRequestParam();

		String getCookie(String name);
	}

	public static class Cookie {
		private final String name;
		private final String value;

		/** 只有名称的cookie：删除该cookie */
		public Cookie(String name) {
			this(name, null);
		}

		public Cookie(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		/** Set-Cookie 的值 */
		@Override
		public String toString() {
			return value == null ? name + "=; Path=/; Max-Age=0" : name + "=" + value + "; Path=/";
		}
	}
}
