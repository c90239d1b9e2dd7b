/*
 * Builds API documentation entries for each class in Work.apis when go() runs. It first skips
 * framework controllers, an UploadController when no Upload bean exists, and ShowApi beans whose
 * isShow() is false. findMethods collects the mapped @API methods, walking up superclasses. For
 * each one, the class-level and method-level paths are combined, one HTTP method is chosen, and a
 * QApi.QUri is built. Its parameters come first from @API's param list, then from @PathVariable
 * and @RequestParam arguments not already present, and last from brace placeholders in the path;
 * each finished QUri is passed to QApi.putQUri.
 */
package bee.cloud.service.work;

import bee.cloud.core.db.Holder;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.service.base.work.Work;
import bee.cloud.service.controller.Controller;
import bee.cloud.service.controller.FaviconController;
import bee.cloud.service.controller.RmiapiController;
import bee.cloud.service.controller.UploadController;
import bee.cloud.service.controller.UrisController;
import bee.cloud.service.controller.WebController;
import bee.cloud.service.core.ShowApi;
import bee.cloud.service.core.annotation.API;
import bee.cloud.service.core.annotation.ApiDesc;
import bee.cloud.service.core.annotation.ApiParam;
import bee.cloud.service.core.annotation.BInit;
import bee.cloud.service.error.ExcHandler;
import bee.cloud.service.file.Upload;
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
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Runs as a Work.WInit hook; the only state it keeps is the shared placeholder pattern, so go()
 * can be called again and will re-register every entry.
 */
@BInit
public class InitController implements Work.WInit {
    // matches path variables such as {name:description}
    private static final Pattern pattern = Pattern.compile("\\{(.*?)\\}");

    @Override
    public void go() {
        // Each class is handled on its own, so a skipped class does not affect the others.
        Work.apis.forEach(clazz -> init(clazz));
    }

    private void init(Class<?> clazz) {
        // Controller subclasses and these fixed framework classes never produce documentation
        // entries.
        if (Controller.class.isAssignableFrom(clazz) || clazz.equals(ExcHandler.class) ||
                clazz.equals(FaviconController.class) ||
                clazz.equals(RmiapiController.class) ||
                clazz.equals(UrisController.class) ||
                clazz.equals(WebController.class)) {
            return;
        }

        // UploadController is documented only when the Holder can supply an Upload bean.
        if (clazz.equals(UploadController.class)) {
            Upload upload = Holder.self().getBean(Upload.class);
            if (upload == null) {
                return;
            }
        }
        // A ShowApi class is hidden only when its bean exists and reports isShow() as false; a
        // missing bean still gets documented.
        if (ShowApi.class.isAssignableFrom(clazz)) {
            ShowApi show = (ShowApi) Holder.self().getBean(clazz);
            if (show != null && !show.isShow()) {
                return;
            }
        }

        RequestMapping rootmp = AnnotationUtils.findAnnotation(clazz, RequestMapping.class);
        // With no class-level @RequestMapping, a single empty root leaves method paths unchanged;
        // a class mapping that has an empty path array makes the root loop below run zero times,
        // so that class registers nothing.
        String[] rootPath = rootmp != null ? rootmp.path() : new String[]{""};

        Map<String, Method> methods = findMethods(clazz);
        for (Method m : methods.values()) {
            API api = m.getAnnotation(API.class);
            String[] mpath = null;
            PostMapping post = null;
            PutMapping put = null;
            GetMapping get = null;
            DeleteMapping del = null;
            RequestMapping mmp = null;
            // The checks run in the order POST, PUT, GET, DELETE, then generic RequestMapping, and
            // the first match wins; the local that matched also drives the choice of HTTP method
            // below.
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
            Tool.Log.info("注册接口配置：{}.{}().", clazz.getName(), m.getName());
            // Only a generic @RequestMapping needs toRequestMethod, because the specific mapping
            // annotations each imply one verb.
            RequestMethod rm = post != null ? RequestMethod.POST :
                    put != null ? RequestMethod.PUT :
                            get != null ? RequestMethod.GET :
                                    del != null ? RequestMethod.DELETE : toRequestMethod(mmp);
            for (String root : rootPath) {
                // An empty method path becomes a single "" so that the URI equals the class root;
                // this replacement happens once and then carries over to later roots.
                if (mpath.length == 0) {
                    mpath = new String[]{""};
                }
                for (String path : mpath) {
                    Map<String, String> ppath = new HashMap<>();
                    Matcher matcher = pattern.matcher(path);
                    // The matcher scans the original string, so rewriting path inside the loop is
                    // safe. Example: "/user/{id:user id}" gives desc "id:user id", stores id →
                    // "{id:user id}", and path becomes "/user/{id}".
                    while (matcher.find()) {
                        String desc = matcher.group(1);
                        String[] vars = desc.split(":");
                        ppath.put(vars[0], matcher.group(0));
                        path = path.replace(desc, vars[0]);
                    }
                    // The root and path are joined directly, e.g. "/api" + "/user/{id}" gives
                    // "/api/user/{id}", so any separator must already be present in one of them.
                    String uri = new StringBuilder(String.valueOf(root)).append(path).toString();
                    // The verb is mapped through QEnum.HttpMethod and lowercased, so POST is
                    // stored as "post".
                    QEnum.HttpMethod hm = QEnum.HttpMethod.nameOf(rm.name());
                    QApi.QUri quri = new QApi.QUri(hm.name().toLowerCase(), uri);
                    quri.setTitle(api != null ? api.title() : m.getName());
                    quri.setDescribe(api != null ? Tool.Value.toSingle(api.memo(), api.title()) : m.getName());
                    quri.setContentType(api != null ? api.contentType() : null);
                    if (api != null) {
                        // Parameters declared on @API go in first, so the method-argument scan
                        // below skips arguments with the same names instead of overriding these
                        // richer descriptions.
                        for (ApiParam ap : api.param()) {
                            HttpMethods.Param param = new HttpMethods.Param(ap.name(), ap.type());
                            param.title = ap.title();
                            param.length = ap.length();
                            param.dic = ap.dict();
                            param.describe = Tool.Value.toSingle(ap.memo(), ap.title());
                            param.required = ap.required();
                            quri.addParam(param);
                        }
                    }

                    // params may be null, which is why every containsKey below is guarded.
                    Map<String, HttpMethods.Param> params = quri.getParams();
                    Parameter[] parameters = m.getParameters();
                    for (Parameter p : parameters) {
                        ApiDesc adesc = p.getAnnotation(ApiDesc.class);
                        PathVariable apath = p.getAnnotation(PathVariable.class);
                        RequestParam arp = p.getAnnotation(RequestParam.class);
                        Class<?> type = p.getType();
                        // @PathVariable is checked before @RequestParam, so an argument with both
                        // is treated as a path variable; arguments with neither, such as request
                        // bodies, are ignored.
                        if (apath != null) {
                            String pname = Tool.Value.toSingle(apath.name(), apath.value());
                            if (params != null && params.containsKey(pname)) {
                                continue;
                            }
                            // The QType is chosen from the Java class name of the argument.
                            HttpMethods.Param param = new HttpMethods.Param(pname, QEnum.QType.nameOf(type.getName()));
                            if (adesc != null) {
                                param.title = Tool.Value.toSingle(adesc.title(), adesc.value());
                                param.describe = Tool.Value.toSingle(adesc.memo(), adesc.title(), adesc.value());
                                param.length = adesc.length();
                                param.dic = adesc.dict();
                                param.required = adesc.required();
                            } else {
                                // Without @ApiDesc, the bare parameter name serves as both title
                                // and description.
                                param.describe = pname;
                                param.title = pname;
                            }
                            quri.addParam(param);
                        } else if (arp != null) {
                            String pname = Tool.Value.toSingle(arp.name(), arp.value());
                            if (params != null && params.containsKey(pname)) {
                                continue;
                            }
                            HttpMethods.Param param = new HttpMethods.Param(pname, QEnum.QType.nameOf(type.getName()));
                            if (adesc != null) {
                                param.title = Tool.Value.toSingle(adesc.title(), adesc.value());
                                param.describe = Tool.Value.toSingle(adesc.memo(), adesc.title(), adesc.value());
                                param.length = adesc.length();
                                param.dic = adesc.dict();
                                param.required = adesc.required();
                            } else {
                                // Same fallback as for path variables: the name doubles as title
                                // and description.
                                param.describe = pname;
                                param.title = pname;
                            }
                            quri.addParam(param);
                        }
                    }
                    // Brace placeholders from the path are merged last. A known parameter gets the
                    // raw placeholder appended to its description, e.g. "user id {id:user id}"; an
                    // unknown one becomes a CHARACTER parameter described by that placeholder.
                    ppath.forEach((k, v) -> {
                        if (params != null && params.containsKey(k)) {
                            HttpMethods.Param param = params.get(k);
                            String describe = param.describe;
                            param.describe = new StringBuilder(String.valueOf(describe)).append(" ").append(v).toString();
                        } else {
                            HttpMethods.Param param = new HttpMethods.Param(k, QEnum.QType.CHARACTER);
                            param.title = k;
                            param.describe = v;
                            quri.addParam(param);
                        }
                    });
                    // One QUri is stored for every root × path combination, e.g. two roots and two
                    // paths give four entries.
                    QApi.putQUri(quri);
                }
            }
        }
    }

    private Map<String, Method> findMethods(Class<?> clazz) {
        Map<String, Method> methods = new HashMap<>();
        for (Method m : clazz.getMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
                if (m.isAnnotationPresent(GetMapping.class) || m.isAnnotationPresent(PostMapping.class) ||
                        m.isAnnotationPresent(PutMapping.class) || m.isAnnotationPresent(DeleteMapping.class) ||
                        m.isAnnotationPresent(RequestMapping.class)) {
                    if (m.isAnnotationPresent(API.class)) {
                        Parameter[] parameters = m.getParameters();
                        StringBuffer sb = new StringBuffer();
                        for (Parameter p : parameters) {
                            String name = p.getName();
                            sb.append("_").append(name);
                        }
                        String key = new StringBuilder(m.getName()).append(sb.toString()).toString();
                        methods.put(key, m);
                    }
                }
            }
        }
        Class<?> sup = clazz.getSuperclass();
        // Recursion ends when the superclass is Object.
        if (sup.getName().equals(Object.class.getName())) {
            return methods;
        }
        Map<String, Method> supMethods = findMethods(sup);
        supMethods.forEach((k, supMethod) -> {
            // An entry found on the subclass keeps its key, so the method nearer the concrete
            // class wins.
            if (methods.containsKey(k)) {
                return;
            }
            methods.put(k, supMethod);
        });
        return methods;
    }

    /**
     * Joins the declared methods into a lowercase string and picks by priority post > put > get >
     * delete. Example: {GET, POST} → "get post " → POST. An empty list, or one holding only other
     * verbs such as PATCH, defaults to GET.
     */
    private RequestMethod toRequestMethod(RequestMapping rm) {
        StringBuilder sb = new StringBuilder();
        for (RequestMethod m : rm.method()) {
            sb.append(m.name().toLowerCase()).append(" ");
        }
        return sb.indexOf("post") >= 0 ? RequestMethod.POST :
                sb.indexOf("put") >= 0 ? RequestMethod.PUT :
                        sb.indexOf("get") >= 0 ? RequestMethod.GET :
                                sb.indexOf("delete") >= 0 ? RequestMethod.DELETE : RequestMethod.GET;
    }
}
