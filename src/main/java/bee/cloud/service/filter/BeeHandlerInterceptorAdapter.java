/*
 * Spring MVC interceptor that rewrites URI template variables before the handler runs. Each value
 * goes through checkParam, and the result replaces the variable in both the request attribute map
 * and the request parameters' uri map. checkParam acts only on names ending in _id or on
 * parameters that the API definition marks as primary key. It decodes encrypted ids, or rejects
 * plain ids when the configuration requires encryption for that name.
 */
package bee.cloud.service.filter;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 校验并解密URI路径参数中的主键
 *
 */
@Component
public class BeeHandlerInterceptorAdapter extends HandlerInterceptorAdapter {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		RequestParam param = Bee.getRequestParam();
		@SuppressWarnings("unchecked")
		Map<String, String> attrs = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
		if(param != null && attrs != null && attrs.isEmpty() == false) {
			attrs.forEach((k,v) -> {
				String value = checkParam(k, v.trim(), param);
				// The attribute map is updated only when checking changed the value; param.uri
				// always receives the final value.
				if(!v.trim().equals(value)) {
					attrs.put(k, value);
				}
				param.uri.put(k, value);
			});
		}
		return super.preHandle(request, response, handler);
	}

	public HttpMethods.Param toParam(String name, String uri) {
		QApi.HApi api =  QApi.getApi(uri);
		if(api == null) {
			return null;
		}
		return api.getParam(name);
	}

	private String checkParam(String name, String value, RequestParam rparam) {
		if(Format.isEmpty(value)) {
			return value;
		}

		HttpMethods.Param param = toParam(name, rparam.getUri());

		if((name.length() > 3 && name.endsWith("_id")) || (param != null && param.pk )) {// 只处理XXX_id及主键形式
			// strToSet splits the value into ids, and each one is checked and replaced inside the
			// original string.
			Set<String> set = Format.strToSet(value);

			// A value containing O takes this path: each id must be exactly 49 characters long and
			// is replaced by its decrypted long.
			if(value.indexOf("O") >= 0) {
				for(String id : set) {
					if(id.length() != 49) {
						throw new BeeException(800001);
					}
					value = value.replace(id, Tool.Security.decryptLong(id) + "");
				}
				return value;
			}

			// A value containing L requires each id's length minus one to be a multiple of 16, for
			// example 33. Decryption uses the token from the cookie or the header, and a null
			// result fails.
			if(value.indexOf("L") >= 0) {
				for(String id : set) {
					if((id.length() - 1) % 16 != 0) {
						throw new BeeException(800001);
					}
					String token = Tool.Value.toSingle(rparam.cookie.get("token"), rparam.header.get("token"));
					String ov = Tool.Security.decrypt(id, token);
					if(ov == null)
						throw new BeeException("非法使用数据[%s=%s]!", name, id);
					value = value.replace(id, ov);
				}
				return value;
			}

			// Short character keys under 32 characters and negative numeric keys are left as they
			// are. Any other value reaching the end fails when its name is configured for
			// encrypted keys.
			if(param != null && QEnum.QType.CHARACTER.equals(param.type) && value.trim().length() < 32) {
				return value;
			}

			// 是数字 < 0 的
			if(param != null && param.type.isNumber() && Tool.Format.strToLong(value) < 0) {
				return value;
			}

			if(BConfig.OutConst.isEncryptPK(name)) {
				throw new BeeException(800001);
			}
		}

		return value;
	}
}
