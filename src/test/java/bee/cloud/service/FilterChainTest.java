/*
 * Sends raw HTTP requests through the program's real filter chain and checks which paths, methods,
 * content types and cookies are let through, warned or refused. call sends every request with
 * User-Agent "ua" and returns the JSON body plus the HTTP status and content type, and the small
 * helpers check for the refusal body or a plain pass-through. The started flag is static and
 * shared by all tests in the JVM, so any test that clears it must restore it.
 */
package bee.cloud.service;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.core.Bee;
import bee.cloud.service.filter.BeeFilter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.util.DigestUtils;

/** Jobs 12 and 15 through the real filter chain (BeeFilter registered, licence always refused). */
@SpringBootTest(classes = BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FilterChainTest {
	static {
		EsTestServer.start();
	}

	static final HttpClient HC = HttpClient.newHttpClient();

	@LocalServerPort
	int port;

	@Autowired
	BeeFilter beeFilter;

	/** The JSON reply, with the HTTP status under "http" and its Content-Type under "type"; User-Agent is "ua". */
	@SuppressWarnings("unchecked")
	static Map<String, Object> call(String method, String url, String type, String body, String cookie) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "ua")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// Content-Type and Cookie are sent only when given, so a null leaves the header out
		// entirely.
		if (type != null)
			b.header("Content-Type", type);
		if (cookie != null)
			b.header("Cookie", cookie);
		var res = HC.send(b.build(), BodyHandlers.ofString());
		// The reply body must be JSON, otherwise parsing throws and the test fails.
		Map<String, Object> m = new ObjectMapper().readValue(res.body(), Map.class);
		// Added after parsing, so a body key named "http" or "type" would be overwritten.
		m.put("http", res.statusCode());
		m.put("type", res.headers().firstValue("Content-Type").orElse(null));
		return m;
	}

	static String md5(String s) {
		return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
	}

	Map<String, Object> get(String path, String type, String cookie) throws Exception {
		return call("GET", "http://127.0.0.1:" + port + path, type, null, cookie);
	}

	/**
	 * Asserts the refusal the licence check gives: code 100090 and status 501 in the body.
	 */
	static void refused(Map<String, Object> r) {
		assertThat(r).containsEntry("code", 100090).containsEntry("status", 501);
	}

	/** Let through to Spring MVC, which has no handler there. */
	static void passed(Map<String, Object> r) {
		// A 404 with no code key means the filters did not answer the request themselves.
		assertThat(r).containsEntry("http", 404).doesNotContainKey("code");
	}

	@Test
	void beforeTheStartAnswersMaintenance() throws Exception {
		// Clearing the flag makes the program act as before startup; the finally block puts it
		// back for every later test.
		Bee.setStarted(false);
		try {
			assertThat(get("/search/info", null, null)).containsEntry("code", 300).containsEntry("message", "系统正在维护中，请稍后再试！");
		} finally {
			Bee.setStarted(true);
		}
	}

	@Test
	void remoteApiResourcesAndPublicUrisPass() throws Exception {
		// Remote API paths, plain-text $api calls, exact and GET-only public paths, .js files,
		// /open/ paths and numeric /page/ segments pass, while a JSON $api call, a POST to the
		// GET-only path and a non-numeric page are refused.
		passed(get("/svc/remote/api", null, null));
		passed(get("/$api/file", "text/plain", null));
		refused(get("/$api/file", "application/json", null));
		passed(get("/pub/exact", null, null));
		passed(get("/pub/get-only", null, null));
		refused(call("POST", "http://127.0.0.1:" + port + "/pub/get-only", null, null, null));
		passed(get("/x/y.js", null, null));
		passed(get("/open/any", null, null));
		passed(get("/page/12", null, null));
		refused(get("/page/x", null, null));
		// checkPub takes the path without its leading slash; the trailing 's form of a public path
		// is still accepted.
		assertThat(beeFilter.checkPub("pub/exact's", "GET")).isTrue();
		// The same path can be public for one method only: $api/login passes for POST and fails
		// for GET.
		assertThat(beeFilter.checkPub("$api/login", "POST")).isTrue();
		assertThat(beeFilter.checkPub("$api/login", "GET")).isFalse();
	}

	@Test
	void forgedClientCookieIsWarned() throws Exception {
		// A _client cookie that does not match the request is answered with a warning instead of
		// the licence refusal.
		assertThat(get("/search/info", null, "_client=forged; _random=r1")).containsEntry("code", 300)
				.containsEntry("message", "非法访问！小样，你以为换了个马甲我就不认识你了。");
		refused(get("/search/info", null, "_client=" + md5(md5("127.0.0.1ua") + "r1") + "; _random=r1"));
	}

	@Test
	void cacheConsoleNeedsADeveloperWithBit8() throws Exception {
		// An unknown developer gets 801 with state error, a known but insufficient one gets 808,
		// dev-admin passes, and a missing cookie also gets 801.
		assertThat(get("/@cache/a.js", null, "developer=nobody")).containsEntry("code", 801).containsEntry("status", 801)
				.containsEntry("state", "error");
		assertThat(get("/@cache/a.js", null, "developer=dev-guest")).containsEntry("code", 808).containsEntry("status", 808);
		passed(get("/@cache/a.js", null, "developer=dev-admin"));
		assertThat(get("/@cache/a.js", null, null)).containsEntry("code", 801);
	}
}
