/*
 * Base for tests that run the program on a fixed port next to Elasticsearch. The program's
 * BeeFilter is turned off and replaced by a filter that puts a Respond into BusinessManage for
 * each request and clears it afterwards. call sends to the program or to Elasticsearch depending
 * on the URL and returns the JSON reply.
 */
package bee.cloud.service;

import bee.cloud.core.db.BusinessManage;
import bee.cloud.service.filter.BeeFilter;
import bee.cloud.service.work.Respond;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * The program on port 18080 with ES, behind BeeFilter's licence check: BeeFilter is not registered,
 * and each request's BusinessManage is set up as BeeFilter does.
 */
@SpringBootTest(classes = BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@Import(ServiceTest.BehindFilter.class)
public abstract class ServiceTest {
	static {
		// Runs at class load, before any subclass context starts, so Elasticsearch is ready first.
		EsTestServer.start();
	}

	protected static final ObjectMapper JSON = new ObjectMapper();
	static final HttpClient HTTP = HttpClient.newHttpClient();

	/** The JSON reply of the program (a url starting with "/") or of ES (any other url); null when empty. */
	protected static JsonNode call(String method, String url, Object body) throws Exception {
		String s = HTTP.send(HttpRequest.newBuilder(URI.create(url.startsWith("/") ? "http://localhost:18080" + url : "http://127.0.0.1:9201/" + url))
				.header("Content-Type", "application/json")
				.method(method, BodyPublishers.ofString(body == null ? "" : JSON.writeValueAsString(body))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// An empty reply gives null, so callers that read fields must expect it.
		return s.isEmpty() ? null : JSON.readTree(s);
	}

	/** An ES document, read in real time. */
	protected static JsonNode doc(String index, String id) throws Exception {
		return call("GET", index + "/_doc/" + id, null);
	}

	@TestConfiguration
	static class BehindFilter {
		@Bean
		static BeanPostProcessor beeFilterOff() {
			return new BeanPostProcessor() {
				@Override
				public Object postProcessAfterInitialization(Object bean, String name) {
					// Only the registration whose filter is a BeeFilter is disabled, so the filter
					// bean still exists but does not handle requests.
					if (bean instanceof FilterRegistrationBean && ((FilterRegistrationBean<?>) bean).getFilter() instanceof BeeFilter) {
						((FilterRegistrationBean<?>) bean).setEnabled(false);
					}
					return bean;
				}
			};
		}

		@Bean
		FilterRegistrationBean<Filter> businessManage() {
			// The registration has no URL patterns, so the filter applies to every request.
			return new FilterRegistrationBean<>((request, response, chain) -> {
				BusinessManage.inst().setResponse(new Respond((HttpServletResponse) response, (HttpServletRequest) request));
				try {
					chain.doFilter(request, response);
				} finally {
					// Cleared in finally so the next request handled never sees this one's
					// Respond, even after an exception.
					BusinessManage.inst().clear();
				}
			});
		}
	}
}
