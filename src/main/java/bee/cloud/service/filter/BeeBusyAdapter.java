/*
 * Spring MVC interceptor whose preHandle always returns true, so every request passes on to its
 * handler. It holds no state and checks nothing.
 */
package bee.cloud.service.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class BeeBusyAdapter implements HandlerInterceptor {

	/**
	 * 在访问接口之前执行，目前全部放行
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {//返回true表示通过拦截校验，否则拦截
		return true;
	}
}
