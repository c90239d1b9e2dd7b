/*
 * Integration tests that drive the Elasticsearch service through its /es routes, then read the
 * results back through Elasticsearch's own endpoints such as _mapping, _settings, _search and the
 * document reads. Index creation, bulk import and DML go through createIndex or send. Every search
 * goes through dql, which first has searchIndex build and fill the shared index i3_q. The static
 * ready flag limits that fill to once per JVM, so the search tests rely on no test changing i3_q.
 * A path such as i3/imp becomes the index name i3_imp.
 */
package bee.cloud.service.esearch;

import static bee.cloud.engine.config.sqlmap.QEnum.Func.*;
import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.util.Result;
import bee.cloud.service.ServiceTest;
import bee.cloud.service.esearch.container.RequestParameter;
import bee.cloud.service.esearch.itd.EClient;
import bee.cloud.service.esearch.service.impl.*;
import bee.tool.date.Dater;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.*;
import java.util.function.Function;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs 1-4 and 11 against the real ES. */
class EsDocServiceTest extends ServiceTest {
	/**
	 * G is the group every request carries; job11 shows that only the number after the colon picks
	 * the client. HL is the opening tag wrapped around highlighted terms, closed by </font>.
	 */
	static final String G = "nipplat:0", HL = "<font color='red'>";
	/**
	 * Set once searchIndex has created and filled i3_q; it is static, so it holds across test
	 * instances in the same JVM.
	 */
	static boolean ready;
	@Autowired EsServiceImpl esService;
	@Autowired EsInitDataServiceImpl initService;
	@Autowired EClient eClient;
	@Autowired RequestParsingImpl parsing;

	static Map<String, Object> field(String name, String type) {
		return Map.of("fieldName", name, "fieldType", type);
	}

	/**
	 * Posts an index definition to the save route with fields shaped as field builds them; errors
	 * come back as code and message in the JSON rather than as exceptions, as job1 checks.
	 */
	static JsonNode createIndex(String index, Object... fields) throws Exception {
		return call("POST", "/es/index/operation/controller/save", Map.of("index", index, "esGroup", G, "indexInfo", List.of(fields)));
	}

	/**
	 * Builds a Table from alternating key/value arguments; an odd count makes kv[i + 1] run past
	 * the array and throw.
	 */
	static Table row(Object... kv) {
		Table t = new Table();
		for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
		return t;
	}

	/** A Result as SearchWork and the hooks send it. */
	static JsonNode send(String url, String path, QEnum.Func func, Object data) throws Exception {
		Result r = new Result();
		r.put("group", G);
		// The id column's value becomes the document _id; job2 reads documents back by it, and a
		// batch with a row lacking it is rejected.
		r.put("pkname", "id");
		// Engine types per column; job2's record shows that CHARACTER is recorded as text and
		// INTEGER as integer.
		r.put("config", List.of(Map.of("name", "id", "type", "CHARACTER"), Map.of("name", "title", "type", "CHARACTER"), Map.of("name", "num", "type", "INTEGER")));
		r.put("path", path);
		r.put("func", func);
		r.put("data", data);
		return call("POST", url, r);
	}

	static String record(String index) throws Exception {
		// Refresh first so that the record just written is visible to search; the result is the
		// first hit's name-type pairs, each closed by |.
		call("POST", "_refresh", null);
		return call("POST", "index_record_table/_search", Map.of("query", Map.of("term", Map.of("indexName", index))))
				.at("/hits/hits/0/_source/fieldCorrespondingType").asText();
	}

	/**
	 * Two shards and an ik_max_word analyzer on title: the settings must hold the shard count as
	 * the string 2 and an analyzer named ik, the mapping each field's type, and the record table
	 * the pairs in the order given.
	 */
	@Test
	void job1CreatesIndexWithMappingAndRecord() throws Exception {
		JsonNode r = call("POST", "/es/index/operation/controller/save", Map.of("index", "i3_idx", "esGroup", G, "numberOfShards", 2,
				"indexInfo", List.of(field("code", "keyword"), Map.of("fieldName", "title", "fieldType", "text", "analyzer", "ik_max_word"), field("num", "integer"))));
		assertEquals(200, r.get("code").asInt());
		JsonNode s = call("GET", "i3_idx/_settings", null).at("/i3_idx/settings/index");
		assertEquals("2", s.path("number_of_shards").asText());
		assertEquals("ik_max_word", s.at("/analysis/analyzer/ik/tokenizer").asText());
		JsonNode p = call("GET", "i3_idx/_mapping", null).at("/i3_idx/mappings/properties");
		assertEquals("keyword", p.at("/code/type").asText());
		assertEquals("text", p.at("/title/type").asText());
		assertEquals("ik_max_word", p.at("/title/analyzer").asText());
		assertEquals("integer", p.at("/num/type").asText());
		assertEquals("code-keyword|title-text|num-integer|", record("i3_idx"));

		// A field with an empty type is refused with code 500 and the empty-type message, and no
		// index is left behind, hence 404 from _mapping.
		r = createIndex("i3_bad", field("x", ""));
		assertEquals(500, r.get("code").asInt());
		assertEquals("字段类型不能为空", r.get("message").asText());
		assertEquals(404, call("GET", "i3_bad/_mapping", null).get("status").asInt());
	}

	/**
	 * Full import through init/save: documents are keyed by id, and text fields get the
	 * ik_max_word analyzer even though config names none.
	 */
	@Test
	void job2FullImportWritesRowsByKey() throws Exception {
		assertEquals(200, send("/es/init/save", "i3/imp", INSERT, List.of(row("id", "1", "title", "alpha", "num", 1), row("id", "2", "title", "beta", "num", 2))).get("code").asInt());
		assertEquals("alpha", doc("i3_imp", "1").at("/_source/title").asText());
		assertEquals(2, doc("i3_imp", "2").at("/_source/num").asInt());
		assertEquals("ik_max_word", call("GET", "i3_imp/_mapping", null).at("/i3_imp/mappings/properties/title/analyzer").asText());
		assertEquals("id-text|title-text|num-integer|", record("i3_imp"));

		// One row lacking the key fails the whole batch with status 300, so row 3 is not written
		// even though it is complete.
		JsonNode e = send("/es/init/save", "i3/imp", INSERT, List.of(row("id", "3", "title", "gamma"), row("title", "no key")));
		assertEquals(300, e.get("status").asInt());
		assertFalse(doc("i3_imp", "3").get("found").asBoolean());
		// num is an integer field, so the string four is refused with code 500.
		assertEquals(500, send("/es/init/save", "i3/imp", INSERT, List.of(row("id", "4", "num", "four"))).get("code").asInt());
	}

	/**
	 * The update sends only title, yet num stays 1, so it is a partial update; delete takes the
	 * set of ids to remove.
	 */
	@Test
	void job3InsertUpdateDeleteThroughDml() throws Exception {
		send("/es/doc/dml", "i3/dml", INSERT, List.of(row("id", "1", "title", "one", "num", 1), row("id", "2", "title", "two", "num", 2)));
		assertEquals("one", doc("i3_dml", "1").at("/_source/title").asText());
		assertTrue(doc("i3_dml", "2").get("found").asBoolean());
		send("/es/doc/dml", "i3/dml", UPDATE, List.of(row("id", "1", "title", "uno")));
		JsonNode d = doc("i3_dml", "1").get("_source");
		assertEquals("uno", d.get("title").asText());
		assertEquals(1, d.get("num").asInt());
		send("/es/doc/dml", "i3/dml", DELETE, Set.of("2"));
		assertFalse(doc("i3_dml", "2").get("found").asBoolean());
	}

	/** Index i3_q (id keyword, title text, num long, day long+d) made by job 1, filled by job 2. */
	static synchronized void searchIndex() throws Exception {
		// Synchronized together with the ready check so that concurrent callers create and fill
		// i3_q once; day is stored as epoch milliseconds from Dater, which the long+d type lets
		// queries give as dates.
		if (ready) return;
		createIndex("i3_q", field("id", "keyword"), Map.of("fieldName", "title", "fieldType", "text", "analyzer", "ik_max_word"),
				field("num", "long"), field("day", "long+d"));
		// Rows used by the search traces: A1 num 5 day 2020-01-10, A2 15 2020-02-10, B1 25
		// 2020-01-20, B2 5 2020-03-01; A1 and B2 share num 5, so sorts by num need a tie-breaker.
		send("/es/init/save", "i3/q", INSERT, List.of(
				row("id", "A1", "title", "red apple", "num", 5, "day", Dater.instence("2020-01-10").getTime()),
				row("id", "A2", "title", "green apple", "num", 15, "day", Dater.instence("2020-02-10").getTime()),
				row("id", "B1", "title", "blue sky", "num", 25, "day", Dater.instence("2020-01-20").getTime()),
				row("id", "B2", "title", "grey sky", "num", 5, "day", Dater.instence("2020-03-01").getTime())));
		// The refresh makes the bulk-written rows searchable before ready is set.
		call("POST", "_refresh", null);
		ready = true;
	}

	/** A RequestParam as SearchBefore sends it. */
	static JsonNode dql(String uri, String method, String... kv) throws Exception {
		searchIndex();
		// group defaults to G; a later group pair in kv, as job4Conditions passes, is put after it
		// to replace it.
		RequestParam rp = new RequestParam().put("group", G);
		for (int i = 0; i < kv.length; i += 2) rp.put(kv[i], kv[i + 1]);
		// The uri picks the index and the form: a trailing 's asks for a list in data, and without
		// it data is a single object; method matters too, as the POST case in job4 shows.
		rp.header.put("uri", uri);
		rp.header.put("method", method);
		return call("POST", "/es/doc/dql", rp);
	}

	/**
	 * Joins the id of each element of the data array in hit order, so one assertion checks both
	 * which hits came back and how they were sorted.
	 */
	static String ids(JsonNode r) {
		StringJoiner j = new StringJoiner(",");
		r.get("data").forEach(d -> j.add(d.get("id").asText()));
		return j.toString();
	}

	@Test
	void job4ListAndSingleFormsWithPagingAndSort() throws Exception {
		// num descending, then id ascending for ties: B1 at 25, A2 at 15, then A1 and B2, both at
		// 5, ordered by id.
		JsonNode r = dql("i3/q's", "GET", "sort", "num-,id");
		assertEquals("B1,A2,A1,B2", ids(r));
		assertEquals(4, r.get("total").asInt());
		// Sorted by id the hits are A1,A2,B1,B2; page 2 of size 3 starts at offset 3 and holds
		// only B2, while total still counts all 4.
		r = dql("i3/q's", "GET", "sort", "id", "pageno", "2", "pagesize", "3");
		assertEquals("B2", ids(r));
		assertEquals(4, r.get("total").asInt());
		// Without 's, data is one object and total is 1; with no match, data is JSON null and
		// total is 0.
		r = dql("i3/q", "GET", "id", "A2");
		assertEquals("A2", r.at("/data/id").asText());
		assertEquals(1, r.get("total").asInt());
		r = dql("i3/q", "GET", "id", "none");
		assertTrue(r.get("data").isNull());
		assertEquals(0, r.get("total").asInt());
		// A POST to the list URI yields a single object: the top hit by num descending, B1 with
		// 25.
		assertEquals("B1", dql("i3/q's", "POST", "sort", "num-").at("/data/id").asText());
	}

	@Test
	void job4Conditions() throws Exception {
		// The part of group after ';' lists the fields that q searches and highlights; apple
		// matches A1 and A2 by title, and the matched word comes back wrapped in HL.
		JsonNode r = dql("i3/q's", "GET", "group", G + ";title,id", "q", "apple", "sort", "id");
		assertEquals("A1,A2", ids(r));
		assertEquals("red " + HL + "apple</font>", r.at("/data/0/title").asText());
		// q also searches id, so B1 finds one hit, and the id value itself is highlighted.
		r = dql("i3/q's", "GET", "group", G + ";title,id", "q", "B1");
		assertEquals(1, r.get("total").asInt());
		assertEquals(HL + "B1</font>", r.at("/data/0/id").asText());
		r = dql("i3/q's", "GET", "title", "sky", "highlight", "title", "sort", "id");
		assertEquals("B1,B2", ids(r));
		assertEquals("blue " + HL + "sky</font>", r.at("/data/0/title").asText());
		// connectMode | joins the two id terms with OR, which gives both hits.
		assertEquals("A1,B1", ids(dql("i3/q's", "GET", "id", "A1,B1", "connectMode", "|", "sort", "id")));
		// [ and ] include a bound, ( and ) exclude it: [5,15) keeps num 5 (A1, B2) and drops 15,
		// while (5,25] keeps 15 and 25 (A2, B1).
		assertEquals("A1,B2", ids(dql("i3/q's", "GET", "num", "[5,15)", "sort", "id")));
		assertEquals("A2,B1", ids(dql("i3/q's", "GET", "num", "(5,25]", "sort", "id")));
		// The dates become milliseconds on the long+d field: A1 on 01-10 and B1 on 01-20 are in,
		// and A2 on 02-10 falls on the open upper bound.
		assertEquals("A1,B1", ids(dql("i3/q's", "GET", "day", "[2020-01-10,2020-02-10)", "sort", "id")));
		// _id runs an ids query; the trailing | is read as the connect mode, not as part of the
		// last id.
		assertEquals("A2,B2", ids(dql("i3/q's", "GET", "_id", "A2,B2|", "sort", "id")));
		// A missing index gives code 0 with status 300 rather than an error.
		r = dql("i3/none's", "GET");
		assertEquals(0, r.get("code").asInt());
		assertEquals(300, r.get("status").asInt());
	}

	/**
	 * from is (3 - 1) * 5 = 10; a sort key ending in - is DESC, and one ending in + or nothing is
	 * ASC; the group's text before ';' is the client group, and the text after it gives the query
	 * fields; the highlight field becomes title,id even though highlight names only title.
	 */
	@Test
	void matchingAttributeParsesPagingSortGroupAndHighlight() throws Exception {
		searchIndex();
		RequestParameter rq = new RequestParameter();
		rq.setIndex("i3_q");
		parsing.matchingAttribute(new RequestParam().put("group", G + ";title,id").put("q", "x").put("highlight", "title")
				.put("sort", "day-,id+,num").put("pageno", "3").put("pagesize", "5"), rq);
		assertEquals(List.of("day=DESC", "id=ASC", "num=ASC"), rq.getSort().entrySet().stream().map(Object::toString).toList());
		assertEquals(10, rq.getFrom());
		assertEquals(5, rq.getSize());
		assertEquals(G, rq.getEsGroup());
		assertEquals("title,id", rq.getHighlight().get("field"));
		assertEquals(Set.of("title", "id"), rq.getQueryFieldMap().keySet());
	}

	@Test
	void job11ClientByGroup() {
		List<Function<String, RestHighLevelClient>> beans = List.of(esService::getClient, initService::getClient, eClient::getClient);
		for (Function<String, RestHighLevelClient> get : beans) {
			// x:1 and nipplat:1 share one client, and y:0;z and nipplat:0 share the other; an
			// empty group or number 2 throws.
			RestHighLevelClient c0 = get.apply("nipplat:0"), c1 = get.apply("x:1;nipplat:0");
			assertNotSame(c0, c1);
			assertSame(c1, get.apply("nipplat:1"));
			assertSame(c0, get.apply("y:0;z"));
			assertThrows(RuntimeException.class, () -> get.apply(""));
			assertThrows(RuntimeException.class, () -> get.apply("nipplat:2"));
		}
	}
}
