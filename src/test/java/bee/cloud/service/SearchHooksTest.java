/*
 * Checks the search hooks and the /search endpoints against a live Elasticsearch through the
 * program's Feign client. api registers an in-memory table under a path, optionally with a search
 * group. op wraps an operation as a Result, and the hooks read the affected keys from create_id or
 * update_id. Tests then read documents, counts and stats back from Elasticsearch. Hook beans are
 * shared by all tests, so any test that swaps a bean's service or mq field restores it.
 */
package bee.cloud.service;

import static bee.cloud.engine.config.sqlmap.QEnum.Func.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.QTable.QField;
import bee.cloud.engine.db.SqlMap;
import bee.cloud.engine.util.Result;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.DataBodys;
import bee.cloud.service.after.SearchDeleteAfter;
import bee.cloud.service.after.SearchUpdataInsertAfter;
import bee.cloud.service.before.SearchBefore;
import bee.cloud.service.feign.EsFeignService;
import bee.cloud.service.work.ElasticsearchAfter;
import bee.cloud.service.work.SearchWork;
import bee.tool.err.BeeException;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Jobs 5-10: the search hooks and /search reach ES through the program's own Feign client. */
class SearchHooksTest extends ServiceTest {
	@Autowired SearchBefore before;
	@Autowired SearchUpdataInsertAfter upsert;
	@Autowired SearchDeleteAfter delete;
	@Autowired ElasticsearchAfter mqAfter;
	@Autowired SearchWork work;
	@Autowired ApplicationContext context;

	/**
	 * The table name replaces slashes with underscores, so "h4/q" becomes t_h4_q; rows are k1..kN
	 * with odd rows "green apple", even rows "red apple" and n = i.
	 */
	static QTable api(String path, String group, int rows) {
		QTable t = new QTable("t_" + path.replace('/', '_'), "id", new QField("id", QEnum.QType.CHARACTER, "id"),
				new QField("name", QEnum.QType.CHARACTER, "name"), new QField("n", QEnum.QType.INTEGER, "n"));
		for (int i = 1; i <= rows; i++) {
			t.insert(Map.of("id", "k" + i, "name", (i % 2 == 0 ? "red" : "green") + " apple", "n", i));
		}
		// A null group registers the API with no search option, which makes it an API without
		// Elasticsearch.
		QApi.add(path, t, group == null ? Map.of() : Map.of("search", group));
		return t;
	}

	static Result op(String path, QEnum.Func func, RequestParam rp) {
		return new Result(new SqlMap.Operator(path, func, rp));
	}

	static Result op(String path, QEnum.Func func, Set<String> ids) {
		Result r = op(path, func, new RequestParam());
		// Inserts put their keys under create_id and every other operation uses update_id.
		r.put(func == INSERT ? "create_id" : "update_id", ids);
		return r;
	}

	void insert(String path, String... ids) throws Exception {
		upsert.go(op(path, INSERT, Set.of(ids)), new RequestParam());
		// Refreshes so the new documents show up in searches and counts at once.
		es("_refresh");
	}

	/** The program's Feign client pointed at a service that does not answer. */
	EsFeignService deadService() {
		// Built from the application context, so it has the same Feign setup as the real client
		// but points at a port where no service answers.
		return new FeignClientBuilder(context).forType(EsFeignService.class, "dead").url("http://127.0.0.1:9").build();
	}

	static JsonNode es(String uri) throws Exception {
		// Refreshing all indices first makes every earlier write visible to the GET that follows.
		call("POST", "_refresh", null);
		return call("GET", uri, null);
	}

	/**
	 * Arguments are key and value pairs, so the count must be even and every key a String.
	 */
	static RequestParam query(Object... kv) {
		RequestParam rp = new RequestParam();
		rp.header.put("method", "GET");
		for (int i = 0; i < kv.length; i += 2) {
			rp.put((String) kv[i], kv[i + 1]);
		}
		return rp;
	}

	@Test
	void job5SearchBeforeAnswersEsDataAndTotal() throws Exception {
		api("h4/q", "nipplat:0", 3);
		insert("h4/q", "k1", "k2", "k3");
		// Of the three rows, k1 and k3 contain green, so total is 2; sorting by n descending with
		// a page size of 1 leaves only k3.
		RequestParam rp = query("name", "green", "sort", "n-", "pagesize", 1);
		// List queries use the 's form of the path, and single-row selects use the bare path.
		Result r = op("h4/q's", QUERY, rp);
		assertThat(before.go(r, rp)).isTrue();
		assertThat(r.get("total")).isEqualTo(2);
		assertThat(r.get("data")).isEqualTo(List.of(Map.of("id", "k3", "name", "green apple", "n", 3)));
	}

	@Test
	void searchBeforeSingleRowAndUnreachableEs() throws Exception {
		api("h4/one", "nipplat:0", 2);
		insert("h4/one", "k1", "k2");
		RequestParam rp = query("id", "k2");
		Result r = op("h4/one", SELECT, rp);
		before.go(r, rp);
		// A single-row select answers one map, not a list.
		assertThat(r.get("data")).isEqualTo(Map.of("id", "k2", "name", "red apple", "n", 2));
		Object live = ReflectionTestUtils.getField(before, "service");
		ReflectionTestUtils.setField(before, "service", deadService());
		try {
			// With the dead client, the hook fails with BeeException code 200006 instead of
			// returning.
			assertThatThrownBy(() -> before.go(op("h4/one's", QUERY, rp), rp))
					.isInstanceOfSatisfying(BeeException.class, e -> assertThat(e.getCode()).isEqualTo(200006));
		} finally {
			ReflectionTestUtils.setField(before, "service", live);
		}
	}

	@Test
	void job6InsertThenUpdateReachEs() throws Exception {
		QTable t = api("h4/u", "nipplat:0", 2);
		insert("h4/u", "k1", "k2");
		// The document's _source equals the first table row, k1.
		assertThat(JSON.convertValue(doc("h4_u", "k1").get("_source"), Map.class)).isEqualTo(t.rows.get(0));
		t.rows.get(0).put("name", "blue plum");
		t.rows.get(0).put("n", 9);
		// The table row is changed first, so the update hook must read the current row and replace
		// only k1's document.
		upsert.go(op("h4/u", UPDATE, Set.of("k1")), new RequestParam());
		// doc reads by id in real time, so no refresh is needed before checking.
		assertThat(JSON.convertValue(doc("h4_u", "k1").get("_source"), Map.class)).isEqualTo(Map.of("id", "k1", "name", "blue plum", "n", 9));
		assertThat(doc("h4_u", "k2").get("_source").get("name").asText()).isEqualTo("red apple");
	}

	@Test
	void job7DeleteDropsIds() throws Exception {
		api("h4/d", "nipplat:0", 3);
		insert("h4/d", "k1", "k2", "k3");
		delete.go(op("h4/d", DELETE, Set.of("k1", "k2")), new RequestParam());
		// Only the listed keys k1 and k2 are removed; k3 stays.
		assertThat(doc("h4_d", "k1").get("found").asBoolean()).isFalse();
		assertThat(doc("h4_d", "k2").get("found").asBoolean()).isFalse();
		assertThat(doc("h4_d", "k3").get("found").asBoolean()).isTrue();
	}

	@AfterEach
	void noMq() {
		// Runs after each test so the next one starts with no queue unless it installs one itself.
		ReflectionTestUtils.setField(mqAfter, "mq", null);
	}

	BeeMQ mq() {
		BeeMQ mq = new BeeMQ();
		// Puts a fresh queue into the hook so the test can poll what it sent.
		ReflectionTestUtils.setField(mqAfter, "mq", mq);
		return mq;
	}

	@Test
	void job8MqNotices() throws Exception {
		api("h4/mq", "nipplat:0", 2);
		BeeMQ mq = mq();
		for (QEnum.Func f : List.of(INSERT, UPDATE)) {
			// Both INSERT and UPDATE take the key from create_id here.
			RequestParam rp = new RequestParam().put("create_id", "k2");
			// go answers false for each operation.
			assertThat(mqAfter.go(op("h4/mq", f, rp), rp)).isFalse();
			DataBodys b = (DataBodys) mq.poll();
			assertThat(List.of(b.getGroupId(), b.getTopic(), b.getTag())).containsExactly("search", "search", "elasticsearch");
			assertThat(b.getBodys()).hasSize(1);
			// Compared as trees so key order does not matter; the body is row k2 plus an @define
			// block with table, key and the operation name.
			assertThat(JSON.readTree(b.getBodys().get(0))).isEqualTo(JSON.readTree("{\"id\":\"k2\",\"name\":\"red apple\",\"n\":2,"
					+ "\"@define\":{\"table\":\"t_h4_mq\",\"pk\":\"id\",\"func\":\"" + f + "\"}}"));
		}
		RequestParam rp = new RequestParam().put("id", "k1,k2");
		mqAfter.go(op("h4/mq", DELETE, rp), rp);
		// A delete sends one raw body of "delete:" followed by the comma-separated ids.
		assertThat(new String(((DataBody) mq.poll()).getBody())).isEqualTo("delete:k1,k2");
	}

	@Test
	void mqAfterSendsNothingWithoutKeyOrMq() {
		api("h4/mq0", "nipplat:0", 1);
		BeeMQ mq = mq();
		// A delete with no id sends nothing and still answers false.
		assertThat(mqAfter.go(op("h4/mq0", DELETE, new RequestParam()), new RequestParam())).isFalse();
		assertThat(mq.poll()).isNull();
		noMq();
		RequestParam rp = new RequestParam().put("create_id", "k1");
		// With no queue set, the hook answers false without failing.
		assertThat(mqAfter.go(op("h4/mq0", INSERT, rp), rp)).isFalse();
	}

	@Test
	void job9InitSendsEveryRowOnce() throws Exception {
		api("h4/bulk", "nipplat:0", 1500);
		String url = "/search/init?_path=h4/bulk";
		// The first init call answers 0.
		assertThat(call("GET", url, null).get("data").asInt()).isZero();
		// A second call made right after may answer either 0 or 1000.
		assertThat(call("GET", url, null).get("data").asInt()).isIn(0, 1000);
		long end = System.currentTimeMillis() + 60000;
		// Waits up to 60 seconds, checking every 200 ms, for all 1500 rows to arrive.
		while (count("h4_bulk") < 1500 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertThat(count("h4_bulk")).isEqualTo(1500);
		Thread.sleep(1000);
		// An index_total of exactly 1500 shows each row was indexed once, even though init was
		// called twice.
		assertThat(es("h4_bulk/_stats/indexing").at("/_all/primaries/indexing/index_total").asInt()).isEqualTo(1500);
	}

	@Test
	void initRunsAgainAfterAFailedPage() throws Exception {
		api("h4/again", "nipplat:0", 2);
		Object live = ReflectionTestUtils.getField(work, "service");
		ReflectionTestUtils.setField(work, "service", deadService());
		try {
			// With the dead client, update answers 0; the pause lets that failing background
			// attempt finish before the real client is put back.
			assertThat(work.update("h4/again", new RequestParam())).isZero();
			Thread.sleep(1000);
		} finally {
			ReflectionTestUtils.setField(work, "service", live);
		}
		long end = System.currentTimeMillis() + 20000;
		// Calls update again every 500 ms for up to 20 seconds, so the test passes once any later
		// run indexes both rows.
		while (count("h4_again") < 2 && System.currentTimeMillis() < end) {
			work.update("h4/again", new RequestParam());
			Thread.sleep(500);
		}
		assertThat(count("h4_again")).isEqualTo(2);
	}

	@Test
	void initRefusesApiWithoutSearch() throws Exception {
		api("h4/plain", null, 1);
		JsonNode err = call("GET", "/search/init?_path=h4/plain", null);
		// An API with no search option gets an error naming its path, and nothing is indexed.
		assertThat(err.get("message").asText()).isEqualTo("[h4/plain]不支持ES，请配置对应ES后再试！");
		assertThat(err.get("state").asText()).isEqualTo("error");
		assertThat(count("h4_plain")).isZero();
	}

	int count(String index) throws Exception {
		// A missing count node gives 0, so an index that was never created counts as empty.
		return es(index + "/_count").path("count").asInt();
	}

	@Test
	void job10InfoListsSearchApis() throws Exception {
		api("h4/info", "nipplat:1", 0);
		api("h4/noinfo", null, 0);
		// Without c=true the listing gives only the path and search group of each API, with no
		// params.
		JsonNode data = call("GET", "/search/info", null).get("data");
		assertThat(data.findValuesAsText("path")).contains("h4/info").doesNotContain("h4/noinfo");
		assertThat(data.toString()).doesNotContain("params");
		JsonNode info = call("GET", "/search/info?c=true", null).get("data");
		// With c=true each entry adds its fields as name and type pairs, starting with id.
		assertThat(info.toString()).contains("{\"search\":\"nipplat:1\",\"path\":\"h4/info\",\"params\":[{\"name\":\"id\",\"type\":\"CHARACTER\"}");
	}
}
