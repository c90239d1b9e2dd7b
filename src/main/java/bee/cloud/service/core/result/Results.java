/*
 * A map that collects the reply fields and writes itself to the servlet response. Callers set the
 * response and, if wanted, a callback, fill the map with succeed or warning, then call build,
 * which serializes the map with Tool.Json and writes it as UTF-8.
 */
package bee.cloud.service.core.result;

import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/**
 * 请求的JSON响应：code、message、status、data
 */
public class Results extends HashMap<String, Object> {

	private transient HttpServletResponse response;
	private transient String callback;

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/** JSONP 回调函数名，为空时输出JSON */
	public void setCallback(String callback) {
		this.callback = callback;
	}

	public Results succeed(Object data) {
		put("code", 200);
		put("status", 200);
		put("message", "success");
		put("data", data);
		return this;
	}

	/**
	 * Only code, status and message are replaced, so a data entry from an earlier succeed stays in
	 * the reply.
	 */
	public Results warning(String message) {
		put("code", 300);
		put("status", 300);
		put("message", message);
		return this;
	}

	/**
	 * setResponse must have been called first, since build writes through the stored response.
	 */
	public void build() {
		String json = Tool.Json.toString(this);
		response.setCharacterEncoding("UTF-8");
		try {
			// A null or empty callback gives plain JSON; a callback such as cb wraps the output as
			// cb({...}) and sends it as JavaScript.
			if (Tool.Format.isEmpty(callback)) {
				response.setContentType("application/json");
				response.getWriter().write(json);
			} else {
				response.setContentType("application/javascript");
				response.getWriter().write(callback + "(" + json + ")");
			}
			response.getWriter().flush();
		} catch (IOException e) {
			// Write failures are rethrown unchecked as BeeException.
			throw new BeeException(e);
		}
	}
}
