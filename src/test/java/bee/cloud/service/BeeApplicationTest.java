/*
 * Starts the whole program on a random port next to a local Elasticsearch node, checks that the
 * startup tasks have finished, and checks the body the filter chain gives to an unlicensed
 * /search/info call.
 */
package bee.cloud.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.core.Bee;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Job 24: the program starts as it is, and every protected request meets the licence check. */
@SpringBootTest(classes = BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BeeApplicationTest {
	static {
		// Runs when the class loads, before Spring builds the context, so Elasticsearch is already
		// up when the program starts.
		EsTestServer.start();
	}

	@Autowired
	private TestRestTemplate http;

	@Test
	void startsAndRefusesWithoutLicence() {
		// True only once the ready-event handler has run every startup task.
		assertTrue(Bee.isStarted());
		Map<?, ?> body = http.getForObject("/search/info", Map.class);
		// These are fields of the JSON body, not the HTTP status of the reply.
		assertEquals(100090, body.get("code"));
		assertEquals(501, body.get("status"));
		assertEquals("Service expiration.", body.get("message"));
	}
}
