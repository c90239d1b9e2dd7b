/*
 * Collects the parameters of one servlet request into flat string maps: the client IP, a body
 * parsed as JSON or URL-encoded text, container request parameters, headers and cookies. getParams
 * merges these into a Params holder on first call and reuses it afterwards; getCookieParams and
 * getRParam cache their results the same way. Every value except raw query parameters passes
 * through checkParam, which validates and decrypts names ending in "_id". getJsonData and
 * getXmlData stay null until getParams has read the body.
 */
package bee.cloud.service.controller;

import bee.cloud.core.db.RequestParam;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.util.UrlPathHelper;

public class HttpParam {
	private static ObjectMapper om = new ObjectMapper();
	static {
		// Lets request bodies that hold raw control characters inside JSON strings still parse.
		om.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
	}

	private javax.servlet.http.HttpServletRequest request;
	/**
	 * Set only by getFormDataParams when the body starts with "{".
	 */
	private String jsonData;  // 表单jsondata数据
	private String xmlData;   //表单xmldata数据
	private Params paras = new Params(); // 合并url中的参数、表单中的参数
	private Map<String,String> cookies = null;
	private RequestParam rparam;
	
	public HttpParam(javax.servlet.http.HttpServletRequest request) {
		this.request = request;
	}
	/** 获取请求的uri
	 */
	public String getUri() {
		return this.request.getPathInfo();
	}
	/** 获取请求的ip地址
	 */
	public String getIpAddr() {
		// Tries proxy headers in turn, skipping empty or "unknown" values, and only then falls
		// back to the socket address; an x-forwarded-for list is returned as-is.
		String ip = request.getHeader("x-forwarded-for");
		if(Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) 
			ip = request.getHeader("Proxy-Client-IP");
		if(Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) 
			ip = request.getHeader("WL-Proxy-Client-IP");
		if(Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) 
			ip = request.getHeader("X-Real-IP");
		if(Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) 
			ip = request.getRemoteAddr();
		return ip;
	}
	private Map<String,String> getFormDataParams(){
		Map<String,String> params = new HashMap<>();
		try {
			String enc = Tool.Value.toSingle(request.getCharacterEncoding(), "UTF-8");
			// Bodies with no content type or a multipart type are not read here and yield an empty
			// map.
			if (Format.isEmpty(request.getContentType())) return params;
			if (request.getContentType().indexOf("multipart") >= 0) return params;

			String s = getBodyData();
			System.out.println(s);
			if (Format.isEmpty(s)) return params;
			if(s.startsWith("{")){
				this.jsonData = s;
				return jsonToMap(s);
			}else if(s.startsWith("<xml>")){
				this.xmlData = s;
				return params;
			}else{
				return strToMap(s, enc);
			}
		} catch (BeeException e) {
			throw e;
		}
	}
	private Map<String,String> strToMap(String param, String enc){
		Map<String,String> params = new HashMap<>();
		try {
			// Splits "a=1&a=2&b" into pairs; a key without "=" gets a null value, and repeated
			// keys are joined with commas, giving a="1,2".
			String pars[] = param.split("&");
			for(String par : pars) {
				String val[] = par.split("=");
				
				String value = val.length == 1 ? null : URLDecoder.decode(val[1], enc);
				value = checkParam(val[0], value);
				
				params.put(val[0], params.containsKey(val[0]) ? params.get(val[0])+","+value : value);
			}
		} catch (BeeException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return params;
	}
	/**
	 * Only top-level fields are read, each turned into text with asText.
	 */
	private Map<String,String> jsonToMap(String param) {
		Map<String,String> params = new HashMap<>();
		try {
			JsonNode jn = Format.strToJson(param);
			Iterator<String> keys = jn.getFieldNames();
			while(keys.hasNext()) {
				String key = keys.next();
				String value = jn.get(key).asText();
				
				value = checkParam(key, value);
				params.put(key, value);
			}
		} catch (BeeException e) {
			throw e;
		}
		return params;
	}

	private String getBodyData() {
		try{
			StringBuffer sb = new StringBuffer();
			InputStream is = request.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);        
			String s = "";        
			// readLine drops line breaks, so a multi-line body is joined into one string.
			while ((s = br.readLine()) != null) {
			    sb.append(s);
			}
			return sb.toString();
		}catch(Exception e){
			throw new BeeException(e);
		}
	}
	// 对所有参数数据的校验、统一处理
	private String checkParam(String name,String value) {
		// An "_id" value must be made of 48-character blocks once commas are removed; "a,b" with
		// two 48-character parts is 96 long and passes, while 47 characters throws error 800001.
		if (name.endsWith("_id") && Format.noEmpty(value) && (value.trim().replaceAll(",", "").length() % (16*3)) != 0) {
			throw new BeeException(800001);
		}
		
		if (name.endsWith("_id") && Format.noEmpty(value)) {
			StringBuilder sb = new StringBuilder();
			String arr[] = value.trim().split(",");
			// Each comma-separated part is decrypted to a long and the results rejoined with
			// commas, so callers see plain ids.
			for (String part : arr) {
				sb.append(sb.length() > 0 ? "," : "")
					.append(Tool.Security.decryptLong(part));
				
			}
			value = sb.toString();
		}
		return value;
	}
	public String getJsonData() {
		return this.jsonData;
	}
	/**
	 * 合并url与表单中的所有请求参数
	 */
	public String getParam(String key) {
		// Filling the merged map on first use lets getParam be called without calling getParams
		// first.
		if (paras.isEmpty()) 
			getParams();

		return paras.get(key);
	}
	public Map<String, String> getParams() {
		// The map is never empty once filled because "_ip" is always added, so later calls return
		// the cached map.
		if (!paras.isEmpty()) 
			return paras.getAll();
		
		paras.put("_ip", getIpAddr());
		// Body values go in first, so a container parameter with the same name overrides them; the
		// token cookie is added last and overrides any "token" parameter.
		paras.putAll(getFormDataParams());
		paras.putAll(getFormParams());
		paras.put("token", getCookie("token"));
		return paras.getAll();
	}
	// 获取uri中的请求参数
	public Map<String, String> getQueryParams(){
		Map<String, String> map = new HashMap<>();
		Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            map.put(name, request.getParameter(name));
        }
        return map;
	}
	// 获取表单提交的uri中的请求参数
	public String getQueryParam(String name) {
		String value = this.request.getParameter(name);
		value = checkParam(name, value);
		return value;
	}
	// 获取Form表单中的请求参数
	public Map<String, String> getFormParams() {
		Map<String, String> paramValues = new HashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getParameter(name);
            value = checkParam(name, value);
			paramValues.put(name, value);
        }
        return paramValues;
	}
	/**
	 * 获取请求头中的参数
	 */
	public Map<String, String> getHeaderParams(){
		Map<String, String> paramValues = new HashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getHeader(name);
            // Header names ending in "_id" are validated and decrypted like any parameter, so a
            // malformed one throws.
            value = checkParam(name, value);
			paramValues.put(name, value);
        }
        return paramValues;
	}
	/**
	 * 获取cookie中的信息
	 */
	public Map<String, String> getCookieParams(){
		// Built once per request; with no cookies an empty map is cached.
		if (this.cookies != null) return this.cookies;

		this.cookies = new HashMap<>();
		Cookie[] cookies = request.getCookies();
		if(cookies == null) return this.cookies;

		for(Cookie cookie : cookies) {
			String name = cookie.getName();
			String value = cookie.getValue();
			value = checkParam(name, value);
			this.cookies.put(name, value);
		}
		return this.cookies;
	}
	public String getCookie(String name) {
		return getCookieParams().get(name);
	}
	public String getXmlData() {
		return this.xmlData;
	}
	/**
	 * 请求参数、请求头、cookie、uri(不带开头的/)及请求方式
	 */
	public RequestParam getRParam() {
		if (rparam != null)
			return rparam;

		// Parameters are supplied lazily through getParams, so the body is read only when the
		// RequestParam asks for them.
		rparam = new RequestParam(this::getParams);
		rparam.header.putAll(getHeaderParams());
		rparam.header.put("uri", new UrlPathHelper().getPathWithinApplication(request).replaceFirst("^/", ""));
		rparam.header.put("method", request.getMethod());
		// clientId is the MD5 of IP plus user agent, trying the capitalised header name before the
		// lowercase one.
		rparam.header.put("clientId", MD5.encode(getIpAddr() + Tool.Value.toSingle(request.getHeader("User-Agent"), request.getHeader("user-agent"))));
		rparam.cookie.putAll(getCookieParams());
		return rparam;
	}
}
