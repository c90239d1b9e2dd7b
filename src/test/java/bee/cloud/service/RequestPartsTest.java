/*
 * Checks request and response helpers on mock servlet objects, with no server running. Respond
 * must report the cookies it has set or deleted itself and build the client id from address and
 * agent. HttpParam must decode form bodies that carry no charset and keep XML bodies as raw text.
 */
package bee.cloud.service;

import static bee.cloud.service.FilterChainTest.md5;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import bee.cloud.service.controller.HttpParam;
import bee.cloud.service.work.Respond;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Job 17 (Respond) and the XML and charset-less form bodies of job 16 (HttpParam), on one request each. */
class RequestPartsTest {

	@Test
	void cookiesSetOrDeletedAreWhatGetCookieAnswers() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setCookies(new Cookie("a", "1"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		// Respond wraps both objects, so getCookie reads from the request and setCookie and
		// deleteCookie write to the response.
		Respond r = new Respond(res, req);
		assertThat(r.getCookie("a")).isEqualTo("1");
		r.setCookie("a", "2");
		// getCookie answers with the value set on this Respond, not with the request's original
		// "1".
		assertThat(r.getCookie("a")).isEqualTo("2");
		r.deleteCookie("a");
		// After a delete, getCookie answers null even though the request still carries a.
		assertThat(r.getCookie("a")).isNull();
		// The response holds two cookies in order: the set one with max age -1, which lasts for
		// the browser session, and the delete one with an empty value and max age 0.
		assertThat(res.getCookies()).extracting(Cookie::getValue, Cookie::getMaxAge).containsExactly(tuple("2", -1), tuple("", 0));
		r.setHeader("X-T", "v");
		assertThat(res.getHeader("X-T")).isEqualTo("v");
	}

	@Test
	void clientIdIsMd5OfAddressAndAgent() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setRemoteAddr("10.1.1.1");
		req.addHeader("User-Agent", "ua");
		Respond r = new Respond(new MockHttpServletResponse(), req);
		assertThat(r.getClientId()).isEqualTo(md5("10.1.1.1ua")).isEqualTo(r.getRequestParam().header.getClientId());
		req.addHeader("x-forwarded-for", "unknown");
		req.addHeader("X-Real-IP", "9.9.9.9");
		assertThat(new Respond(null, req).getClientId()).isEqualTo(md5("9.9.9.9ua"));
	}

	@Test
	void formBodyWithoutCharsetIsDecoded() {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/x");
		req.setContentType("application/x-www-form-urlencoded");
		// The bytes are plain ASCII, so the platform charset does not matter; the decoded value
		// must read 中 b, with the + turned into a space.
		req.setContent("a=%E4%B8%AD+b".getBytes());
		assertThat(new HttpParam(req).getParams()).containsEntry("a", "中 b");
	}

	@Test
	void xmlBodyIsKept() {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/x");
		req.setContentType("text/xml");
		req.setContent("<xml><a>1</a></xml>".getBytes());
		HttpParam hp = new HttpParam(req);
		// An XML body adds no parameters, so only _ip and token are present, the token key even
		// with no cookie sent.
		assertThat(hp.getParams()).containsOnlyKeys("_ip", "token");
		assertThat(hp.getXmlData()).isEqualTo("<xml><a>1</a></xml>");
	}
}
