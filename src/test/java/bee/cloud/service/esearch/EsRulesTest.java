/*
 * Unit tests of the parsing and query-building helpers behind import and search, run on plain
 * instances without Spring or a cluster. They check how a field's recorded type chooses a term,
 * range or match query, and how a connect mode picks a bool clause. They also check how range and
 * id strings are read and how engine column types map to Elasticsearch types.
 */
package bee.cloud.service.esearch;

import static org.elasticsearch.index.query.QueryBuilders.*;
import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.service.esearch.container.ConditionContainer;
import bee.cloud.service.esearch.service.impl.EsServiceImpl;
import bee.cloud.service.esearch.service.impl.RequestParsingImpl;
import bee.cloud.service.esearch.util.EsEnumUtil;
import bee.tool.date.Dater;
import java.util.*;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.junit.jupiter.api.Test;

/** Rules under jobs 2 and 4: condition parsing, connect modes, ranges, ids, type mapping. */
class EsRulesTest {
	/**
	 * Built with new, so these tests exercise only methods that work without injected beans.
	 */
	final EsServiceImpl es = new EsServiceImpl();

	@Test
	void inquiryModeByRecordedFieldType() {
		Map<String, String> types = Map.of("k", "keyword", "n", "integer", "d", "long+d", "b", "boolean", "t", "text");
		Map<String, Object> q = new HashMap<>();
		RequestParsingImpl p = new RequestParsingImpl();
		// Each call stores field -> queryType;args in q: keyword lists become termQuery with ';'
		// in place of ',', bracketed values become rangeQuery, long+d dates become millisecond
		// bounds, and text becomes matchQuery; zz is absent from the field list, so it adds
		// nothing.
		for (String[] kv : new String[][] { { "k", "a,b" }, { "n", "[1,5)" }, { "d", "(2020-01-01,2020-01-02]" }, { "b", "true" },
				{ "t", "x,y" }, { "zz", "1" } })
			p.inquiryMode(kv[0], kv[1], new ArrayList<>(types.keySet()), types, q);
		long t1 = Dater.instence("2020-01-01").getTime(), t2 = Dater.instence("2020-01-02").getTime();
		assertEquals(Map.of("k", "termQuery;a;b", "n", "rangeQuery;[1,5)", "d", "rangeQuery;(" + t1 + "," + t2 + "]",
				"b", "termQuery;true", "t", "matchQuery;x;y"), q);
		// Without brackets a numeric value becomes a term query, and a single date still gets a
		// trailing ';' after its milliseconds.
		p.inquiryMode("n", "3,4", List.of("n", "d"), types, q);
		p.inquiryMode("d", "2020-01-01", List.of("n", "d"), types, q);
		assertEquals("termQuery;3;4", q.get("n"));
		assertEquals("termQuery;" + t1 + ";", q.get("d"));
	}

	@Test
	void connectModesFromContainerAndFromValueEnding() {
		ConditionContainer c = new ConditionContainer();
		BoolQueryBuilder b = boolQuery();
		// Connect mode from the container: | goes to should, & to must and ! to mustNot; an
		// unknown mode such as x also goes to must, hence a must size of 2.
		for (String m : new String[] { "|", "&", "!", "x" }) {
			c.setConnectMode(m);
			es.connectionConditionJudgment("f", "v", b, "termQuery", c);
		}
		assertEquals(List.of(1, 2, 1), List.of(b.should().size(), b.must().size(), b.mustNot().size()));
		BoolQueryBuilder e = boolQuery();
		// Without a container, the last character of the value is the mode: # adds a filter
		// clause, and no marker means must.
		for (String v : new String[] { "v|", "v&", "v!", "v#", "v" })
			es.connectionConditionJudgment("f", v, e, "matchQuery");
		assertEquals(List.of(1, 2, 1, 1), List.of(e.should().size(), e.must().size(), e.mustNot().size(), e.filter().size()));
		assertThrows(RuntimeException.class, () -> es.connectionConditionJudgment("f", "v", b, "nope", c));
	}

	@Test
	void rangeAndIdsConditions() {
		RangeQueryBuilder r = rangeQuery("n");
		// (1,5] gives from 1 exclusive and to 5 inclusive, both parsed as Long.
		es.rangeQueryCondition(r, "(1,5]");
		assertEquals(List.of(1L, false, 5L, true), List.of(r.from(), r.includeLower(), r.to(), r.includeUpper()));
		r = rangeQuery("n");
		es.rangeQueryCondition(r, "[1,5)");
		assertEquals(List.of(1L, true, 5L, false), List.of(r.from(), r.includeLower(), r.to(), r.includeUpper()));
		r = rangeQuery("n");
		// A value without brackets sets no bounds.
		es.rangeQueryCondition(r, "7");
		assertNull(r.from());
		assertNull(r.to());
		IdsQueryBuilder ids = idsQuery();
		// The trailing | is stripped as a connect mode before the ids are split on commas.
		es.idsQueryCondition(ids, "7,8,9|");
		assertEquals(Set.of("7", "8", "9"), ids.ids());
	}

	@Test
	void engineTypesMapToEsTypes() {
		// One expected type per QType constant in declaration order; a new constant without an
		// entry here overruns the array.
		String[] expected = { "integer", "float", "long", "double", "date", "text", "boolean", "object", "long", "long", "long", "long",
				"long", "long", "long" };
		QEnum.QType[] types = QEnum.QType.values();
		for (int i = 0; i < types.length; i++)
			assertEquals(expected[i], EsEnumUtil.Field_Type.getEsFieldType(types[i].name()), types[i].name());
		// The lookup matches names case-sensitively, so the lowercase name of CHARACTER finds
		// nothing.
		assertNull(EsEnumUtil.Field_Type.getEsFieldType("character"));
	}
}
