/*
 * Turns exceptions into a JSON error map and writes it to the HTTP response, both for Spring MVC
 * handler errors and for callers such as the request filter, which call errorHandler directly.
 * errorHandler builds the map. A BeeException supplies code, state, message, info and status,
 * while any other exception gets code 0 and status 300. Stack details are added when configuration
 * or a developer cookie allows it. Both methods end by clearing the BusinessManage for a BeeWarn
 * or by calling the inherited monitor() otherwise.
 */
package bee.cloud.service.error;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.DevUser;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.RequestParam;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.err.BeeWarn;
import bee.tool.err.ErrMonitor;
import bee.tool.err.ExceptionUtil;
import bee.tool.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ExcHandler extends ErrMonitor implements HandlerExceptionResolver {

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
		response.setContentType("application/json");
		try {
			Map<String, Object> map = errorHandler(e);
			try {
				// The response writer reuses the character encoding that the request reported.
				String encoding = request.getCharacterEncoding();
				response.setCharacterEncoding(encoding);

				PrintWriter pw = response.getWriter();
				pw.write(Tool.Json.toString(map));
				pw.flush();
				pw.close();
			} catch (IOException e1) {
				// 不需要响应
			}
		} finally {
			if (e instanceof BeeWarn) {
				BusinessManage.getBusinessManage().clear();
			} else {
				monitor();
			}
		}
		// Returning an empty, non-null ModelAndView tells Spring the exception is resolved, so no
		// view is rendered after the JSON has been written.
		return new ModelAndView();
	}

	public Map<String, Object> errorHandler(Exception e) {
		try {
			Map<String, Object> map = new HashMap<>();
			if (e instanceof BeeException) {
				BeeException be = (BeeException) e;
				// When the exception carries the request parameters, the URI, parameters, headers
				// and cookies are logged first to give the error its context.
				if (be.getOther() != null && be.getOther() instanceof RequestParam) {
					RequestParam param = (RequestParam) be.getOther();
					Tool.Log.error("=============错误信息数据集===============");
					Tool.Log.error("URI:/{}", param.getUri());
					Tool.Log.error("参数:{}", param.toString());
					Tool.Log.error("请求头:{}", Tool.Json.objToJsonString(param.header));
					Tool.Log.error("请求Cookie:{}", Tool.Json.objToJsonString(param.cookie));
				}
				int code = be.getCode();
				map.put("code", code);
				map.put("state", be.getState());
				map.put("message", e.getMessage());
				map.put("info", be.getOther());
				// status falls back to the code when no positive status is set. Code 404 with
				// status 0 gives 404, while code 100090 with status 0 gives 300.
				map.put("status", be.getStatus() > 0 ? be.getStatus() : (code < 1000 ? code : 300));

				// Only the message is logged when there is no cause or the cause is itself a
				// BeeException; any other cause is logged whole.
				if (be.getCause() == null) {
					Log.error(e.getMessage());
				} else if (be.getCause() instanceof BeeException) {
					Log.error(e.getMessage());
				} else {
					Log.error(be.getCause());
				}
			} else {
				map.put("code", 0);
				map.put("message", e.getMessage());
				map.put("status", 300);
				// 非法错误记录
				Tool.Log.error(new BeeException(e).setOther(Bee.getRequestParam()));
			}

			String developer = Bee.getRequestParam().getCookie("developer");
			DevUser du = DevUser.from(developer);
			// Stack details go out only if out.error_info is enabled or the developer cookie
			// yields a DevUser. Newlines become <br> for display.
			if (BConfig.asBoolean("out.error_info") || du != null) {
				String errinfo = ExceptionUtil.getErrorInfo(e);
				map.put("caused_by", e.getClass().getName());
				map.put("error", errinfo.replace("\n", "<br>"));
			}

			return map;
		} finally {
			if (e instanceof BeeWarn) {
				BusinessManage.getBusinessManage().clear();
			} else {
				monitor();
			}
		}
	}
}
