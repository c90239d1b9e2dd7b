/*
 * Turns request parameters into an Elasticsearch search body for one mapped table (QTable).
 * builderSearchSourceBuilder sets paging, then adds the bool query from builderQueryBuilder and
 * the sorts from builderSort. Both check field names against the QTable held by the instance, so
 * an instance must be made through one of the instence factories.
 */
package bee.cloud.service.esearch.itd;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.QTool;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.tool.Tool;
import bee.tool.date.Dater;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * ES检索条件构建器<br>
 */
public class ECondition {

	/**
	 * Field list and primary key used to validate sort and filter fields.
	 */
	private QTable qtable;
	
	private ECondition() {
	}
	
	/**
	 * Looks up the table mapped to the entity class; returns null with a warning when no table is
	 * mapped, so callers must check the result.
	 */
	public static ECondition instence(Class<?> clazz) {
		TableItem tbitem = Tables.getTableItem(clazz);
		if (tbitem != null) {
			ECondition cond = new ECondition();
			cond.qtable = tbitem.qtable;
			return cond;
		} else {
			Tool.Log.warn("【{}】无对应的实体表。", clazz.getName());
			return null;
		}
	}
	
	public static ECondition instence(QTable qtable) {
		ECondition cond = new ECondition();
		cond.qtable = qtable;
		return cond;
	}
	
	/**
	 * 创建ES检索构建器<br>
	 * @param param
	 * @return
	 */
	public SearchSourceBuilder builderSearchSourceBuilder(RequestParam param) {
		SearchSourceBuilder search = new SearchSourceBuilder();
		int pageno = param.asInt("pageno", 1);
		int pagesize = param.asInt("pagesize", 20);
		// Page numbers start at 1: pageno 3 with pagesize 20 gives from 40, size 20.
		search.from(pagesize * (pageno - 1));
		search.size(pagesize);
		//创建queryBuilder
		BoolQueryBuilder query = builderQueryBuilder(param);
		search.query(query);
		
		//排序
		List<SortBuilder<?>> sorts = builderSort(param);
		sorts.forEach(sort-> {
			search.sort(sort);
		});
		return search;
	}
	
	/**
	 * 排序<br>
	 * @param params
	 * @return
	 */
	public List<SortBuilder<?>> builderSort(RequestParam params) {
		List<SortBuilder<?>> sorts = new ArrayList<>();
		String orderby = params.asText("orderby");
		// A missing "orderby" yields an empty list, so no sort is added and Elasticsearch's
		// default order applies.
		if (!params.has("orderby")){
			return sorts;
		}
		
		// All whitespace is removed, so "age -, name" becomes "age-,name".
		orderby = orderby.trim().replaceAll("\\s+", "");
		StringBuffer sb = new StringBuffer();
		String[] items = orderby.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			// A minus at either end marks descending: "-age" and "age-" sort age descending, "age"
			// or "+age" ascending. The next line strips every '+', '-' and '|' from the name.
			boolean desc = (item.startsWith("-") || item.endsWith("-")) ? true:false;
			//替换掉加减号
			item = item.replaceAll("[\\+|\\-]", "");
			
			// Unknown sort fields stop the whole build with error 100109.
			if (!qtable.containsField(item)) {
				throw new BeeException(100109, item);
			}
			
			FieldSortBuilder order = SortBuilders.fieldSort(item).order(desc?SortOrder.DESC:SortOrder.ASC);
			sorts.add(order);
		}
		return sorts;
	}
	
	/**
	 * 创建queryBuilder对象<br>
	 * @param param 检索参数
	 * @return BoolQueryBuilder
	 */
	public BoolQueryBuilder builderQueryBuilder(RequestParam param) {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		
		// When the primary key is given, its comma-separated values become an ids query and the
		// method returns at once, so no other field filter and no "_q" search is added.
		if (qtable.pk != null && param.has(qtable.pk.name)) {
			IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery();
			idsQueryBuilder.addIds(param.asText(qtable.pk.name).split(","));
			boolQueryBuilder.must(idsQueryBuilder);
			return boolQueryBuilder;
		} else {
			// Each table field present in the request adds one clause; fields absent from the
			// request are skipped.
			qtable.getFields().forEach((key, field) -> {
				if (!param.has(key)) {
					return;
				}
				
				Object defval = QTool.getDefval(param, field.name, field.qtype, field.defval);
				
				String value = defval==null?null:defval.toString();
				// A leading "!" negates the clause: "!5" puts a terms query for 5 under mustNot.
				boolean noeq = value!=null && value.indexOf("!")==0;
				if(noeq){
					value = value.substring(1);
				}
	
				// Interval syntax: "[10,20)" gives gte 10 and lt 20. With only one bracket the
				// other bound is added, so "(5" becomes "(5]", which is then read as gt 5, and
				// "5)" has no lower bound and is read as lt 5.
				String sop = value.startsWith("[")?">=":(value.startsWith("(")?">":null);
				String eop = value.endsWith("]")?"<=":(value.endsWith(")")?"<":null);
				if(sop!=null && eop==null){	
					eop = sop.replace(">", "<");
					value += "]";
				} else if(eop!=null && sop==null){
					sop = "";
					value = "[" + value;
				}
				// With both bounds known the brackets are cut off: "[10,20)" leaves "10,20" for
				// the value conversion.
				if(sop!=null && eop!=null){
					value = value.substring(1, value.length()-1);
				}
				
				if (field.qtype.isNumber()) {
					Object[] values = field.toArrayValue(value);
					// Without brackets the value is a set match: every value from toArrayValue
					// goes into one terms query.
					if (sop!=null && eop!=null){
						RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(key);
						if (sop.equals(">")) rangeQuery.gt(values[0]);
						else if (sop.equals(">=")) rangeQuery.gte(values[0]);
						// The upper bound uses the last value when there are two or more values,
						// or the only value when there is no lower bound.
						if (values.length > 1 || sop.isEmpty()) {
							if (eop.equals("<")) rangeQuery.lt(values[values.length - 1]);
							if (eop.equals("<=")) rangeQuery.lte(values[values.length - 1]);
						}
						if (noeq) {
							boolQueryBuilder.mustNot(rangeQuery);
						} else {
							boolQueryBuilder.must(rangeQuery);
						}
					} else {
						TermsQueryBuilder termsQuery = QueryBuilders.termsQuery(key, values);
						if (noeq) {
							boolQueryBuilder.mustNot(termsQuery);
						} else {
							boolQueryBuilder.must(termsQuery);
						}
					}
				} else if (field.qtype.isDatetime()) {
					// Date fields always become an inclusive range from the start to the end that
					// getBetween reads from the text.
					Dater.Between between = Tool.Dater.getBetween(value);

					RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(key);
					rangeQuery.gte(between.start);
					rangeQuery.lte(between.end);
					if (noeq) {
						boolQueryBuilder.mustNot(rangeQuery);
					} else {
						boolQueryBuilder.must(rangeQuery);
					}
				} else if(field.qtype.isBoolean()) {
					// Boolean fields match the single converted value exactly.
					Object ov = field.toValue(value);
					TermsQueryBuilder termsQuery = QueryBuilders.termsQuery(key, new Object[]{ov});
					if (noeq) {
						boolQueryBuilder.mustNot(termsQuery);
					} else {
						boolQueryBuilder.must(termsQuery);
					}
				} else {
					// Every other type uses a match query on the value before the "!" and bracket
					// handling, and is always put under must.
					Object ov = field.toValue(defval);
					MatchQueryBuilder matchQuery = QueryBuilders.matchQuery(key, ov);
					boolQueryBuilder.must(matchQuery);
				}
			});
		}
		// Full-text search: "_q" is matched against each known field listed in "_qfield", split on
		// an ASCII or full-width comma. The should clauses sit in one bool under must, so at least
		// one listed field has to match; unknown names are skipped, and if none remain no clause
		// is added.
		if(param.has("_q") && param.has("_qfield")) {
			String _q = param.asText("_q");
			String qfield = param.asText("_qfield");
			
			if(Format.noEmpty(_q) && Format.noEmpty(qfield)) {
				BoolQueryBuilder qQuery = null;
				for(String fname:qfield.split(",|，")) {
					if(!qtable.containsField(fname)) {
						continue;
					}
					if(qQuery == null) {
						qQuery = QueryBuilders.boolQuery();
					}
					MatchQueryBuilder matchQuery = QueryBuilders.matchQuery(fname, _q);
					qQuery.should(matchQuery);
				}
				
				if(qQuery!=null) {
					boolQueryBuilder.must(qQuery);
				}
				return boolQueryBuilder;
			}
		}
		return boolQueryBuilder;
	}
}
