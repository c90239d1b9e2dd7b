/*
 * Servlet filter that sets up the per-thread BusinessManage and response wrapper, then decides
 * whether the request reaches the chain. A request passes when the gateway service accepts it, for
 * /remote/api, for $api resources without an application content type, or for public URIs from
 * checkPub. Otherwise it passes after the developer API check, or after the client cookie and
 * licence checks. Any exception is turned into a JSON reply through ExcHandler.errorHandler. The
 * finally block clears the BusinessManage and logs the elapsed time unless the _pri header is set.
 */
package bee.cloud.service.filter;

import bee.cloud.config.BConfig;
import bee.cloud.config.BSystem;
import bee.cloud.core.AC;
import bee.cloud.core.Bee;
import bee.cloud.core.DevUser;
import bee.cloud.core.GWS;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.service.core.result.Results;
import bee.cloud.service.error.ExcHandler;
import bee.cloud.service.work.Respond;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.ooc.Bean;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BeeFilter implements Filter {

	@Autowired
	private ExcHandler	handler;

	@Autowired(required = false)
	private GWS			gws;

	@Autowired
	private DevUser.Filter duf;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		long start = System.currentTimeMillis();
		BusinessManage bm = null;
		try {
			// 设置线程名，方便问题排查
			Thread.currentThread().setName(BSystem.getApplicationName() + Thread.currentThread().getId());
			// 1>初始化监控
			if (!Bee.isStarted()) {// 系统还未初始化
				// Before startup completes, a warning is written directly and bm stays null, which
				// the finally block allows for.
				Results results = new Results();
				results.setResponse((HttpServletResponse) response);
				results.warning("系统正在维护中，请稍后再试！").build();
				return;
			}
			// bm is created here and cleared in finally; every later step reads the request
			// through it.
			bm = BusinessManage.inst();// BussinessManage创建-----
			bm.setRequest(true);
			Bee.Resreq resreq = new Respond((HttpServletResponse) response, (HttpServletRequest) request);
			bm.setResponse(resreq);
			// gws is optional. When it is present and accepts the request, all other checks are
			// skipped.
			if (gws != null && gws.check(bm.getRequestParam())) {
				chain.doFilter(request, response);
				return;
			}
			String uri = bm.getRequestParam().getUri();
			// 微服务
			if(uri.endsWith("/remote/api")) {
				chain.doFilter(request, response);
				return;
			}
			String contentType = request.getContentType();
			//2> 静态资源，下载
			if (uri.startsWith("$api")
					&& (contentType == null || contentType.toLowerCase().indexOf("application") < 0)) {
				chain.doFilter(request, response);
				return;
			}
			//3> 不需要拦截URI放过
			if (checkPub(uri, bm.getRequestParam().getMethod())) {
				chain.doFilter(request, response);
				return;
			}
			//4>拦截权限 ?v=x&key=xxxxx
			Boolean check = duf.checkApi(resreq);
			if (check != null) {
				if (check.equals(true)) {
					chain.doFilter(request, response);
				} else {
					String devtoken = resreq.getRequestParam().getCookie("devtoken");
					if (Tool.Format.isEmpty(devtoken)) {// token为空：还未登陆系统
						throw new BeeException("亲，你还未登录系统，请登陆！").setCode(399);
					} else {// token不为空：登陆首页--交由前端处理
						throw new BeeException("亲，登陆超时了，请重新登陆！").setCode(398);
					}					
				}
			} else if (!check()) {
				Results results = new Results();
				results.setResponse((HttpServletResponse) response);
				results.warning("非法访问！小样，你以为换了个马甲我就不认识你了。").build();
				return;
			} else {
				// 3>检查 版权是否已过期
				AC ac = (AC) Bean.bean.getBean(AC.class);
				if (!ac.valid()) {
					throw new BeeException("Service expiration.").setCode(100090).setStatus(501);
				}
				chain.doFilter(request, response);
			}
		} catch (Exception e) {
			// Exceptions thrown from the chain also land here, so their JSON reply is built from
			// the same map ExcHandler produces.
			Map<String, Object> map = handler.errorHandler(e);
			Results results = new Results();
			results.setResponse((HttpServletResponse) response);
			results.putAll(map);
			results.build();
		} finally {
			String uri = null, method = null;
			boolean pri = false;
			if (bm != null) {
				uri = bm.getRequestParam().getUri();
				method = bm.getRequestParam().header.getMethod();
				// A request flagged with the _pri header skips the timing log below.
				pri = bm.getRequestParam().header.asBoolean("_pri");
				bm.clear();
			}
			if (!pri) {
				long end = System.currentTimeMillis();
				Tool.Log.info("当前请求总用时：{}ms，[{}]{}", end - start, method, uri);
			}
		}
	}

	/**
	 * Public URI table: the key is a path pattern and the value is the allowed methods, or null
	 * for any method. It is filled by init().
	 */
	private final Map<String, String> mapPath = new HashMap<>();

	/**
	 * synchronized together with the isEmpty test makes the table load once. Entries are written
	 * as method:uri or just uri; for example, get:hello/% stores hello/% -> get, while %.js stores
	 * %.js -> null.
	 */
	private synchronized void init() {
		if (!mapPath.isEmpty())
			return;
		mapPath.put("$api/login", "post");
		List<String> paths = BConfig.asList("out.pub_uri");// angel/index/xxx,hello/%,%.jpg,%.js,%.css,%/upload
		paths.forEach(p -> {
			String[] arr = p.split(":");
			mapPath.put(arr.length > 1 ? arr[1] : arr[0], arr.length > 1 ? arr[0] : null);// method,uri
		});
	}

	/**
	 * An exact key is tried first. Then entries with a leading % match as suffixes, a trailing %
	 * as prefixes, and the rest as regular expressions. The method is compared by substring, so a
	 * value of post,get allows get.
	 */
	public boolean checkPub(String path, String method) {
		init();
		path = path.toLowerCase();
		// A trailing 's is removed so the interface documentation path matches the same entry as
		// the interface itself.
		if (path.endsWith("'s")) {// 接口文档
			path = path.substring(0, path.length() - 2);
		}
		method = method.toLowerCase();

		if (mapPath.containsKey(path)) {// 查找
			String m = mapPath.get(path);
			return Tool.Format.isEmpty(m) ? true : m.indexOf(method) >= 0;
		}

		for (Map.Entry<String, String> entry : mapPath.entrySet()) {
			String p = entry.getKey();
			String m = entry.getValue();
			if (p.startsWith("%")) {
				p = p.substring(1);
				if (path.endsWith(p)) {
					return Tool.Format.isEmpty(m) ? true : m.indexOf(method) >= 0;
				}
				continue;
			}
			if (p.endsWith("%")) {
				p = p.substring(0, p.length() - 1);
				if (path.startsWith(p)) {
					return Tool.Format.isEmpty(m) ? true : m.indexOf(method) >= 0;
				}
				continue;
			}
			if (path.matches(p)) {
				return Tool.Format.isEmpty(m) ? true : m.indexOf(method) >= 0;
			}
		}
		return false;
	}

	private boolean check() {// 检查_client  _random 验证合法性，是否该登陆获取权限
		String id = Bee.getResreq().getCookie("_client");
		String clientId = Bee.getRequestParam().header.getClientId();
		String random = Bee.getResreq().getCookie("_random");
		String tmpId = MD5.encode(clientId + random);
		// The check passes when either the _client or the _random cookie is empty. Otherwise
		// _client must equal the MD5 of the header client id joined with _random.
		return !Format.noEmpty(id) || !Format.noEmpty(random) || id.equals(tmpId);
	}
}
