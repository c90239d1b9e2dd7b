// Stand-in for the bee framework's request parameters; travels as JSON (through Feign).
package bee.cloud.core.db;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class RequestParam {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private ObjectNode params = MAPPER.createObjectNode();
	private transient Supplier<Map<String, String>> loader;
	/** 请求头，另含 uri(不带开头的/)、method、clientId */
	public Header header = new Header();
	public Map<String, String> cookie = new HashMap<>();
	/** uri中的路径变量 */
	public Map<String, String> uri = new HashMap<>();

	public RequestParam() {
	}

	/** 参数在第一次读取时才由loader载入，请求体因此仍可由控制器读取 */
	public RequestParam(Supplier<Map<String, String>> loader) {
		this.loader = loader;
	}

	@JsonProperty("params")
	private ObjectNode params() {
		if (loader != null) {
			Supplier<Map<String, String>> load = loader;
			loader = null;
			load.get().forEach(params::put);
		}
		return params;
	}

	public RequestParam put(String key, Object value) {
		params().set(key, MAPPER.valueToTree(value));
		return this;
	}

	public boolean has(String key) {
		return params().has(key);
	}

	/** 数组值以逗号连接 */
	public String asText(String key) {
		JsonNode node = params().get(key);
		if (node == null || node.isNull()) {
			return null;
		}
		if (!node.isArray()) {
			return node.asText();
		}
		StringJoiner sj = new StringJoiner(",");
		node.forEach(n -> sj.add(n.asText()));
		return sj.toString();
	}

	public int asInt(String key, int def) {
		return params().path(key).asInt(def);
	}

	public void forEach(BiConsumer<String, JsonNode> action) {
		params().fields().forEachRemaining(e -> action.accept(e.getKey(), e.getValue()));
	}

	/** 同一请求（请求头、cookie、路径变量）的新参数集，不带原有参数 */
	public RequestParam cloneNew() {
		RequestParam rp = new RequestParam();
		rp.header.putAll(header);
		rp.cookie.putAll(cookie);
		rp.uri.putAll(uri);
		return rp;
	}

	public String getCookie(String name) {
		return cookie.get(name);
	}

	public String getUri() {
		return header.get("uri");
	}

	public String getMethod() {
		return header.getMethod();
	}

	@Override
	public String toString() {
		return params().toString();
	}

	public static class Header extends HashMap<String, String> {
		public String getMethod() {
			return get("method");
		}

		public String getClientId() {
			return get("clientId");
		}

		public boolean asBoolean(String key) {
			return Boolean.parseBoolean(get(key));
		}
	}
}
