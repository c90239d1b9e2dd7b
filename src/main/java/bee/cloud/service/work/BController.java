/*
 * Base class for Spring controllers that uses reflection to turn each public handler method
 * carrying @API into a QUri descriptor and registers it with QApi. A QUri holds the HTTP method,
 * the URI, a title and the parameters. Class-level @RequestMapping paths are combined with each
 * method-level path, and placeholders such as {id:\\d+} are reduced to {id}. Parameters come first
 * from the @API param list, then from @PathVariable or @RequestParam arguments, then from any
 * placeholders left in the path. Subclasses also get the current request's RequestParam through
 * Bee.
 */
package bee.cloud.service.work;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.HttpMethods.Param;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QApi.QUri;
import bee.cloud.engine.config.sqlmap.QEnum.HttpMethod;
import bee.cloud.engine.config.sqlmap.QEnum.QType;
import bee.cloud.service.core.annotation.API;
import bee.cloud.service.core.annotation.ApiDesc;
import bee.cloud.service.core.annotation.ApiParam;
import bee.tool.Tool;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public abstract class BController {
	/**
	 * Matches each {...} placeholder lazily, so "/a/{id:\\d+}/{name}" yields group(1) "id:\\d+"
	 * and then "name".
	 */
	private final static Pattern pattern = Pattern.compile("\\{(.*?)\\}");

	protected RequestParam getRequestParam() {
		return Bee.getRequestParam();
	}

	// Registers an API description for every @API-annotated public handler method
	private void init() {
		RequestMapping rootmp = AnnotationUtils.findAnnotation(this.getClass(), RequestMapping.class);
		// With no class-level mapping, a single empty root is used, so the method path becomes the
		// whole URI.
		String[] rootPath = rootmp != null ? rootmp.path() : new String[] { "" };
		Method[] methods = this.getClass().getMethods();
		for (Method m : methods) {
			if (!Modifier.isPublic(m.getModifiers()))
				continue;
			API api = m.getAnnotation(API.class);
			if (api == null)
				continue;

			String[] mpath = null;
			PostMapping post = null;
			PutMapping put = null;
			GetMapping get = null;
			DeleteMapping del = null;
			RequestMapping mmp = null;
			// Post, Put, Get and Delete mappings are each meta-annotated with @RequestMapping,
			// which getAnnotation also finds, so they must be tested before the generic branch.
			// The first match wins, and a method with no mapping is skipped.
			if ((post = AnnotationUtils.getAnnotation(m, PostMapping.class)) != null) {
				mpath = post.path();
			} else if ((put = AnnotationUtils.getAnnotation(m, PutMapping.class)) != null) {
				mpath = put.path();
			} else if ((get = AnnotationUtils.getAnnotation(m, GetMapping.class)) != null) {
				mpath = get.path();
			} else if ((del = AnnotationUtils.getAnnotation(m, DeleteMapping.class)) != null) {
				mpath = del.path();
			} else if ((mmp = AnnotationUtils.getAnnotation(m, RequestMapping.class)) != null) {
				mpath = mmp.path();
			} else {
				continue;
			}
			// Only the plain @RequestMapping case needs toRequestMethod; the specific mappings fix
			// the verb directly.
			RequestMethod rm = post != null ? RequestMethod.POST
					: put != null ? RequestMethod.PUT
							: get != null ? RequestMethod.GET : del != null ? RequestMethod.DELETE : toRequestMethod(mmp);
			// One QUri is registered per root path and method path pair, so two roots and three
			// method paths give six entries.
			for (String rp : rootPath) {
				for (String mp : mpath) {
					// Maps each placeholder name to its full original text, e.g. "id" ->
					// "{id:\\d+}", for use in parameter descriptions below.
					Map<String, String> ppath = new HashMap<>();
					Matcher matcher = pattern.matcher(mp);
					while (matcher.find()) {
						String desc = matcher.group(1);
						String[] ss = desc.split(":");
						ppath.put(ss[0], matcher.group(0));
						// Strips the pattern from the placeholder, so "/user/{id:\\d+}" becomes
						// "/user/{id}".
						mp = mp.replace(desc, ss[0]);
					}
					// The paths are joined as-is with no separator added, e.g. "/api" +
					// "/user/{id}" gives "/api/user/{id}".
					String uri = rp + mp;
					HttpMethod hm = HttpMethod.nameOf(rm.name());
					// The verb is stored in lower case, e.g. "post".
					QUri quri = new QUri(hm.name().toLowerCase(), uri);
					quri.setTitle(api.title());
					quri.setDescribe(Tool.Value.toSingle(api.memo(),api.title()));
					// Parameters declared on @API are added first, so arguments with the same name
					// are skipped below.
					for (ApiParam ap : api.param()) {
						Param param = new Param(ap.name(), ap.type());
						param.title = ap.title();
						param.length = ap.length();
						param.dic = ap.dict();
						param.describe = Tool.Value.toSingle(ap.memo(),ap.title());
						quri.addParam(param);
					}
					Map<String, Param> paramMap = quri.getParams();
						Parameter[] parameters = m.getParameters();
						for (Parameter p : parameters) {
							ApiDesc adesc = p.getAnnotation(ApiDesc.class);
							PathVariable apath = p.getAnnotation(PathVariable.class);
							org.springframework.web.bind.annotation.RequestParam arp = p
									.getAnnotation(org.springframework.web.bind.annotation.RequestParam.class);
							Class<?> type = p.getType();

							// @PathVariable is checked before @RequestParam, and an argument with
							// neither annotation contributes no parameter. The Java type name is
							// mapped to a QType.
							if (apath != null) {
								String pname = Tool.Value.toSingle(apath.name(), apath.value());
								if (paramMap.containsKey(pname))
									continue;
								Param param = new Param(pname, QType.nameOf(type.getName()));
								// Without @ApiDesc, the parameter name serves as both title and
								// description.
								if (adesc != null) {
									param.title = Tool.Value.toSingle(adesc.title(), adesc.value());
									param.describe = Tool.Value.toSingle(adesc.memo(), adesc.title(), adesc.value());
									param.length = adesc.length();
									param.dic = adesc.dict();
								} else {
									param.describe = pname;
									param.title = pname;
								}
								quri.addParam(param);
							} else if (arp != null) {
								String pname = Tool.Value.toSingle(arp.name(), arp.value());
								if (paramMap.containsKey(pname))
									continue;
								Param param = new Param(pname, QType.nameOf(type.getName()));
								if (adesc != null) {
									param.title = Tool.Value.toSingle(adesc.title(), adesc.value());
									param.describe = Tool.Value.toSingle(adesc.memo(), adesc.title(), adesc.value());
									param.length = adesc.length();
									param.dic = adesc.dict();
								} else {
									param.describe = pname;
									param.title = pname;
								}
								quri.addParam(param);
							}
						}
						// For each placeholder, a parameter already present in paramMap gets the
						// original placeholder text appended to its description, e.g. "user id
						// {id:\\d+}". Otherwise a CHARACTER parameter is added with that text as
						// its description.
						ppath.forEach((k, v) -> {
							if (paramMap.containsKey(k)) {
								Param param = paramMap.get(k);
								String describe = param.describe;
								param.describe = describe + " " + v;
							} else {
								Param param = new Param(k, QType.CHARACTER);
								param.title = k;
								param.describe = v;
								quri.addParam(param);
							}
						});
					QApi.putQUri(quri);
				}
			}
		}
	}

	/**
	 * Lower-cases all declared methods into one string and picks by priority POST, PUT, GET,
	 * DELETE. For example, {GET, POST} gives POST, and no declared method falls back to GET.
	 */
	private RequestMethod toRequestMethod(RequestMapping rm) {
		StringBuilder sb = new StringBuilder();
		for (RequestMethod m : rm.method()) {
			sb.append(m.name().toLowerCase()).append(" ");
		}
		if (sb.indexOf("post") >= 0) {
			return RequestMethod.POST;
		} else if (sb.indexOf("put") >= 0) {
			return RequestMethod.PUT;
		} else if (sb.indexOf("get") >= 0) {
			return RequestMethod.GET;
		} else if (sb.indexOf("delete") >= 0) {
			return RequestMethod.DELETE;
		} else
			return RequestMethod.GET;
	}
}
