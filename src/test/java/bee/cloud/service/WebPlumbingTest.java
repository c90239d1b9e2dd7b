/*
 * Calls the program over HTTP with the licence filter off. It registers a temporary handler with
 * path variables before each test and removes it afterwards. The tests check error replies,
 * decryption of id values in paths, query strings and bodies, and how query, body and cookies
 * merge into the request parameter the program reports back.
 */
package bee.cloud.service;

import static bee.cloud.service.FilterChainTest.md5;
import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** Jobs 13, 14 and 16 over HTTP on the program behind the licence check. */
class WebPlumbingTest extends ServiceTest {
	static final String URL = "http://127.0.0.1:18080";

	@Autowired
	@Qualifier("requestMappingHandlerMapping")
	RequestMappingHandlerMapping mapping;

	RequestMappingInfo info;

	/**
	 * Echoes the path variables Spring passed in, next to the uri the program stored in its
	 * request parameter, so a test can compare the two.
	 */
	public static class Echo {
		@ResponseBody
		public Map<String, Object> echo(@PathVariable Map<String, String> path) {
			return Map.of("path", path, "uri", Bee.getRequestParam().uri);
		}
	}

	/** A handler with path variables in the program's own handler mapping (it has none). */
	@BeforeEach
	void map() throws Exception {
		// Built with the mapping's own builder settings, so the new path is matched the same way
		// as the program's mappings.
		info = RequestMappingInfo.paths("/t14/{o_id}/{l_id}").options(mapping.getBuilderConfiguration()).build();
		mapping.registerMapping(info, new Echo(), Echo.class.getMethod("echo", Map.class));
	}

	@AfterEach
	void unmap() {
		// Removing the mapping lets the next test register the same path again without a
		// duplicate-mapping error.
		mapping.unregisterMapping(info);
	}

	Map<String, Object> dql(String cookie) throws Exception {
		return FilterChainTest.call("POST", URL + "/es/doc/dql", "application/json", "{}", cookie);
	}

	@Test
	void otherExceptionAnswersCode0Status300() throws Exception {
		// An exception the program does not classify answers code 0 and status 300, with no cause
		// details by default.
		assertThat(dql(null)).containsEntry("code", 0).containsEntry("status", 300).doesNotContainKeys("caused_by", "error");
	}

	@Test
	void errorInfoOrAKnownDeveloperAddsTheCause() throws Exception {
		// The dev-admin developer cookie adds the exception class and a message joined with <br>
		// line breaks.
		assertThat(dql("developer=dev-admin")).containsEntry("caused_by", "java.lang.NullPointerException")
				.hasEntrySatisfying("error", e -> assertThat((String) e).contains("NullPointerException").contains("<br>"));
		assertThat(dql("developer=nobody")).doesNotContainKeys("caused_by", "error");
		// The out config node is shared with every later test, so error_info is set back to false
		// in finally.
		ObjectNode out = (ObjectNode) BConfig.getNode("out");
		out.put("error_info", true);
		try {
			assertThat(dql(null)).containsEntry("caused_by", "java.lang.NullPointerException").containsKey("error");
		} finally {
			out.put("error_info", false);
		}
	}

	@Test
	void pathIdsReachTheHandlerDecrypted() throws Exception {
		// The second segment is encrypted with key "tk", the same value the token cookie sends.
		String l = Tool.Security.encrypt("abc", "tk");
		Map<String, Object> r = FilterChainTest.call("GET", URL + "/t14/O" + Tool.Security.encryptLong(42) + "/" + l, null, null, "token=tk");
		// O plus the long-encrypted 42 arrives as "42" and the encrypted segment as "abc".
		assertThat(r.get("path")).isEqualTo(Map.of("o_id", "42", "l_id", "abc"));
		// The uri the program stores equals the decrypted path map.
		assertThat(r.get("uri")).isEqualTo(r.get("path"));
	}

	@Test
	void pathIdsOfWrongLengthAnswer800001() throws Exception {
		// Segments of the wrong length, such as O123 or L123, are answered with code 800001 and
		// status 300.
		assertThat(FilterChainTest.call("GET", URL + "/t14/O123/x", null, null, null)).containsEntry("code", 800001).containsEntry("status", 300);
		assertThat(FilterChainTest.call("GET", URL + "/t14/1/L123", null, null, "token=tk")).containsEntry("code", 800001);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> info(Map<String, Object> r) {
		// Casts the reply's info entry, which holds the program's request parameter split into
		// params, header and cookie.
		return (Map<String, Map<String, Object>>) r.get("info");
	}

	@Test
	void queryAndJsonBodyMergeIntoTheRequestParam() throws Exception {
		Map<String, Object> r = FilterChainTest.call("GET", URL + "/search/init?_path=t16none&q=1&c_id=" + Tool.Security.encryptLong(42),
				"application/json", "{\"j\":\"2\",\"d_id\":\"" + Tool.Security.encryptLong(7) + "\"}", "token=tk");
		// t16none is not a registered API, so the reply is an error, yet it carries the request
		// parameter in info.
		assertThat(r).containsEntry("code", 0).containsEntry("state", "error").containsEntry("status", 0);
		Map<String, Map<String, Object>> rp = info(r);
		// Query and JSON body values merge into one map, each encrypted _id value is decrypted to
		// its number, and _ip and the token cookie are added.
		assertThat(rp.get("params")).isEqualTo(
				Map.of("_ip", "127.0.0.1", "_path", "t16none", "q", "1", "c_id", "42", "j", "2", "d_id", "7", "token", "tk"));
		assertThat(rp.get("header")).containsEntry("uri", "search/init").containsEntry("method", "GET")
				.containsEntry("clientId", md5("127.0.0.1ua"));
		assertThat(rp.get("cookie")).isEqualTo(Map.of("token", "tk"));
	}

	@Test
	void formBodyMergesAndAnIdOfWrongLengthAnswers800001() throws Exception {
		Map<String, Object> r = FilterChainTest.call("GET", URL + "/search/init?_path=t16none", "application/x-www-form-urlencoded",
				"f=3&e_id=" + Tool.Security.encryptLong(5), null);
		// A form body sent with GET still merges, and its e_id is decrypted to "5".
		assertThat(info(r).get("params")).containsEntry("f", "3").containsEntry("e_id", "5");
		// The reply is JSON even though the request was form data.
		assertThat((String) r.get("type")).startsWith("application/json");
		// A plain 123 in an _id parameter has the wrong length and is answered with 800001.
		assertThat(FilterChainTest.call("GET", URL + "/search/init?_path=t16none&c_id=123", null, null, null)).containsEntry("code", 800001)
				.containsEntry("status", 300);
	}
}
