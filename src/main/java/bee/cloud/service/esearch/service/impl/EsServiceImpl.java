/*
 * Runs Elasticsearch work through the high-level REST client: it writes, updates and deletes
 * documents one at a time or in bulk, searches with string-encoded conditions, and creates, checks
 * and deletes indices. Each operation first gets a client from getClient, which loads a shared
 * client list from EsConfig and picks one entry by a number taken from the group string. In a
 * search, getDoc passes the condition maps through packagingConditions, then conditionAnalysis,
 * then connectionConditionJudgment, then inquiryMode to build a bool query. It then adds sorting,
 * highlighting and paging and turns the hits into maps. Creating an index also writes a row about
 * it into a record index, and the first such call creates that record index by calling saveIndex
 * again.
 */
package bee.cloud.service.esearch.service.impl;

import bee.cloud.service.esearch.config.EsConfig;
import bee.cloud.service.esearch.container.ConditionContainer;
import bee.cloud.service.esearch.container.FieldInfo;
import bee.cloud.service.esearch.container.IndexContainer;
import bee.cloud.service.esearch.service.IEsService;
import bee.cloud.service.esearch.util.Constant;
import bee.tool.Tool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.lucene.search.TotalHits;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ElasticSearch业务具体方法类
 */
@Service
public class EsServiceImpl implements IEsService {

    /**
     * Client list shared by all threads. It is volatile so that the double-checked load in
     * getClient publishes a fully built list. It stays null until the first getClient call, and a
     * later reload replaces the whole list rather than adding to it.
     */
    private volatile List<RestHighLevelClient> clientList = null;
    /**
     * Source of the client list; getClient calls its restHighLevelClient method every time the
     * list is missing or too short for the requested position.
     */
    @Autowired
    private EsConfig esConfig;

    @Override
    public RestHighLevelClient getClient(String group) {
        // A null or empty group fails at once, before any client is loaded.
        if (Tool.Format.isEmpty(group)) {
            throw new RuntimeException("es分组为空【group】");
        }
        String groupStr = group;
        // When the group carries several ";"-separated parts, only the first part is used to pick
        // the client.
        if (group.contains(";")) {
            String[] str = group.split(";");
            //地址;组 如 127.0.0.1:9891:0;127.0.0.1:9891:1
            //取groupStr
            groupStr = str[0];
        }
        // The second ":"-separated field is parsed as the list position. For example, "x:2" gives
        // position 2. A non-numeric field throws NumberFormatException, and a group with no ":"
        // throws ArrayIndexOutOfBoundsException.
        String[] split = groupStr.split(":");
        //划分组
        Integer value = Integer.valueOf(split[1]);
        // The list is reloaded when it is absent or has no entry at the requested position. The
        // second check inside the lock stops several threads that all saw the short list from each
        // reloading it.
        if (clientList == null || clientList.size() <= value) {
            //双重验证
            synchronized (RestHighLevelClient.class) {
                if (clientList == null || clientList.size() <= value) {
                    clientList = esConfig.restHighLevelClient();
                }
            }
        }
        // The reload can leave the list null or still too short. Both cases end in an exception
        // here rather than in a failed get.
        if (clientList == null) {
            throw new RuntimeException("es客户端创建连接失败");
        }
        //获取指定的es客户端连接
        if (clientList.size() <= value) {
            throw new RuntimeException("创建的es客户端中没有指定索引下的客户端");
        }
        return clientList.get(value);
    }

    /**
     * Writes each map in the condition's data as a whole document, using its primary-key field
     * value as the document id. A document with an id that already exists is replaced.
     */
    @Override
    public void saveDoc(ConditionContainer condition) throws IOException {
        List<Map<String, Object>> data = condition.getData();
        String index = condition.getIndex();
        String esGroup = condition.getEsGroup();
        String primaryKey = condition.getPrimaryKey();
        Integer timeOut = condition.getTimeOut();
        // Checks that the target index exists first, so writing never creates an index implicitly
        // with a dynamic mapping.
        Boolean exists = this.getIndex(index, esGroup);
        if (!exists) {
            throw new RuntimeException("不存在指定索引");
        }
        // Exactly one map is sent as a single index request, while any other count goes into one
        // bulk request.
        if (data.size() == 1) {
            //存单条数据
            //公参校验和验证后的参数
            String primaryValue = this.publicParameterVerification(data.get(0), primaryKey);
            // The timeout is the condition's timeOut read as seconds. For example, 30 gives a
            // 30-second timeout.
            IndexRequest indexRequest = new IndexRequest(index)
                    .id(primaryValue)
                    .timeout(TimeValue.timeValueSeconds(timeOut));
            //放入文档
            indexRequest.source(data.get(0));
            getClient(esGroup).index(indexRequest, RequestOptions.DEFAULT);
        } else {
            //存多条数据
            BulkRequest bulkRequest = new BulkRequest();
            // Every map is checked for its primary key while the bulk request is being built. A
            // map without a key throws before anything is sent, so none of the batch is written.
            data.forEach(d -> {
                //公参校验和验证后的参数
                String primaryValue = this.publicParameterVerification(d, primaryKey);
                IndexRequest indexRequest = new IndexRequest(index)
                        .id(primaryValue)
                        .timeout(TimeValue.timeValueSeconds(timeOut));
                //放入文档
                indexRequest.source(d);
                bulkRequest.add(indexRequest);
            });
            // The bulk call reports per-item failures in its response, and that response is
            // discarded here.
            getClient(esGroup).bulk(bulkRequest, RequestOptions.DEFAULT);
        }
    }

    /**
     * Merges the fields of each data map into the existing document whose id is the map's
     * primary-key value, leaving fields that are not mentioned unchanged.
     */
    @Override
    public void updateDoc(ConditionContainer condition) throws IOException {
        List<Map<String, Object>> data = condition.getData();
        String index = condition.getIndex();
        String esGroup = condition.getEsGroup();
        String primaryKey = condition.getPrimaryKey();
        Boolean exists = this.getIndex(index, esGroup);
        if (!exists) {
            throw new RuntimeException("不存在指定索引");
        }
        // Uses the same single-versus-bulk split as saveDoc, based on how many maps are in data.
        if (data.size() == 1) {
            //修改单条数据
            //公参校验和验证后的参数
            String primaryValue = this.publicParameterVerification(data.get(0), primaryKey);
            //修改Doc
            UpdateRequest request = new UpdateRequest(index, primaryValue)
                    .doc(data.get(0));
            // The update response, including its result status, is not returned to the caller.
            getClient(esGroup).update(request, RequestOptions.DEFAULT);
        } else {
            //修改多条数据
            BulkRequest bulkRequest = new BulkRequest();
            data.forEach(d -> {
                //公参校验和验证后的参数
                String primaryValue = this.publicParameterVerification(d, primaryKey);
                //修改Doc
                UpdateRequest request = new UpdateRequest(index, primaryValue)
                        .doc(d);
                bulkRequest.add(request);
            });
            getClient(esGroup).bulk(bulkRequest, RequestOptions.DEFAULT);
        }
    }

    /**
     * Deletes documents by the explicit ids in deleteIdList, with no lookup by field value.
     * Exactly one id is sent as a single delete request; any other count goes into a bulk request.
     */
    @Override
    public void deleteDoc(ConditionContainer condition) throws IOException {
        String index = condition.getIndex();
        String esGroup = condition.getEsGroup();
        List<String> deleteIdList = condition.getDeleteIdList();
        Boolean exists = this.getIndex(index, esGroup);
        if (!exists) {
            throw new RuntimeException("不存在指定索引");
        }
        if (deleteIdList.size() == 1) {
            //删除单条数据
            DeleteRequest deleteRequest = new DeleteRequest(index, deleteIdList.get(0));
            getClient(esGroup).delete(deleteRequest, RequestOptions.DEFAULT);
        } else {
            //删除多条数据
            BulkRequest bulkRequest = new BulkRequest();
            // Each id becomes its own delete operation inside the one bulk request.
            for (String id : deleteIdList) {
                DeleteRequest deleteRequest = new DeleteRequest(index, id);
                bulkRequest.add(deleteRequest);
            }
            getClient(esGroup).bulk(bulkRequest, RequestOptions.DEFAULT);
        }
    }

    /**
     * Returns a list whose first element is a map holding only "total", followed by one source map
     * for each returned hit, with highlighted fields replaced. A missing index gives an empty list
     * with no total entry, so callers must not assume that element 0 exists.
     */
    @Override
    public List<Map<String, Object>> getDoc(ConditionContainer condition) throws IOException {
        String index = condition.getIndex();
        String esGroup = condition.getEsGroup();
        //判断原始索引是否存在
        Boolean exists = this.getIndex(index, esGroup);
        if (!exists) {
            return new ArrayList<>();
        }
        //查询条件
        List<Map<String, Object>> data = condition.getData();
        // Only the first data map is used as the search conditions, and null or empty data means
        // no conditions. The map has to really be a HashMap, or the cast throws
        // ClassCastException.
        HashMap<String, Object> map = null;
        if (data == null || data.size() == 0) {
            map = new HashMap<>();
        } else {
            map = (HashMap<String, Object>) data.get(0);
        }
        // Conditions are combined with the container's own connect mode. Each value has the form
        // "mode;value1;value2".
        LinkedHashMap<String, String[]> conditionMap = this.packagingConditions(map);
        // queryFieldMap uses the same "mode;value" encoding and also has to be a HashMap instance.
        LinkedHashMap<String, String[]> queryFieldMap = this.packagingConditions((HashMap<String, Object>) condition.getQueryFieldMap());
        //搜索请求对象
        SearchRequest searchRequest = new SearchRequest(new String[]{index});
        //搜索源构建对象
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        //查询条件建造者
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        // Separate bool query that gathers the query-field clauses so they can be nested as one
        // unit.
        BoolQueryBuilder qBoolQueryBuilder = QueryBuilders.boolQuery();
        //查询条件解析
        this.conditionAnalysis(boolQueryBuilder, conditionMap, condition);
        //查询字段 满足其一即可
        if (queryFieldMap.size() > 0) {
            // The connect mode is forced to "|" so each query-field clause is a should clause. The
            // change stays on the caller's container, and the earlier condition pass has already
            // used the original mode.
            condition.setConnectMode("|");
            this.conditionAnalysis(qBoolQueryBuilder, queryFieldMap, condition);
            // The nested bool has only should clauses, so at least one of them has to match.
            // Putting it under must makes "any query field matches" required alongside the other
            // conditions.
            boolQueryBuilder.must(qBoolQueryBuilder);
        }
        //搜索条件
        this.searchSourceCondition(searchSourceBuilder, condition);
        //查询条件放入搜索源构建对象中
        searchSourceBuilder.query(boolQueryBuilder);
        //搜索请求对象放入搜索条件
        searchRequest.source(searchSourceBuilder);
        Tool.Log.info("====== ES操作 ======");
        Tool.Log.info(searchSourceBuilder.toString());
        // Wall-clock timing of the search call, logged in whole seconds.
        long startTime = System.currentTimeMillis();
        SearchResponse search = getClient(condition.getEsGroup()).search(searchRequest, RequestOptions.DEFAULT);
        long endTime = System.currentTimeMillis();
        // Integer division truncates, so a search of 1999 ms is logged as 1s and anything under
        // 1000 ms is logged as 0s.
        Tool.Log.info("====== ES操作完成 耗时:" + (endTime - startTime) / 1000 + "s ======");
        //返回值容器
        List<Map<String, Object>> mapList = new ArrayList<>();
        //总条数
        needResult(mapList, search, condition);
        //高亮处理
        this.highlightProcess(mapList, search, condition);
        return mapList;
    }

    /**
     * Puts the hit total first in the result list. It has to run before highlightProcess adds the
     * hit maps so that the total stays at position 0.
     */
    private void needResult(List<Map<String, Object>> mapList, SearchResponse search,ConditionContainer condition) {
        TotalHits total = search.getHits().getTotalHits();
        Map<String, Object> totalMap = new HashMap<>();
        // The total counts all matches, not only the page that from and size return.
        totalMap.put("total",total.value);
        mapList.add(totalMap);
    }

    /**
     * Adds each hit's source in response order. For every configured highlight field that has a
     * highlight, the stored value is replaced with the joined highlight fragments.
     */
    private void highlightProcess(List<Map<String, Object>> mapList, SearchResponse search, ConditionContainer condition) {
        for (SearchHit searchHit : search.getHits()) {
            Map<String, Object> sourceAsMap = searchHit.getSourceAsMap();
            Map<String, HighlightField> highlightFields = searchHit.getHighlightFields();
            // Hits without highlights keep their raw source unchanged.
            if (highlightFields != null && highlightFields.size() > 0) {
                ArrayList<String> highlightField = condition.getHighlightField();
                for (String field : highlightField) {
                    HighlightField hField = highlightFields.get(field);
                    if (hField != null) {
                        Text[] fragments = hField.fragments();
                        StringBuilder newContent = new StringBuilder();
                        for (Text text : fragments) {
                            newContent.append(text);
                        }
                        // A post tag directly followed by a pre tag is removed so that adjacent
                        // highlighted terms merge into one span. With pre tag P and post tag Q,
                        // "PaQPbQ" becomes "PabQ". This only happens when the condition's tags
                        // equal the Constant tags.
                        sourceAsMap.put(field, newContent.toString().replace(Constant.HIGH_LIGHT_POST_TAGS + Constant.HIGH_LIGHT_PRE_TAGS, ""));
                    }
                }
            }
            // The source map is added whether or not any field in it was highlighted.
            mapList.add(sourceAsMap);
        }
    }

    /**
     * 搜索条件
     *
     * @param searchSourceBuilder 搜索源构建对象
     * @param condition           查询条件容器
     */
    private void searchSourceCondition(SearchSourceBuilder searchSourceBuilder, ConditionContainer condition) {
        // Sort keys are applied in the map's iteration order, and earlier keys take priority in
        // the sort.
        Map<String, String> sortConditions = condition.getSortCondition();
        //排序条件
        if (sortConditions != null && sortConditions.size() > 0) {
            sortConditions.forEach((k, v) -> {
                // The order value is upper-cased before comparing. A value that matches neither
                // constant adds no sort for that field.
                if (Constant.SORT_ASC.equals(v.toUpperCase())) {
                    searchSourceBuilder.sort(k, SortOrder.ASC);
                } else if (Constant.SORT_DESC.equals(v.toUpperCase())) {
                    searchSourceBuilder.sort(k, SortOrder.DESC);
                }
            });
        }
        //高亮显示
        if (condition.getHighlightField() != null && !"".equals(condition.getHighlightField())) {
            //高亮构建者对象
            HighlightBuilder highlightBuilder = new HighlightBuilder();
            // Each listed field is highlighted, and the same list later tells highlightProcess
            // which fields to replace.
            for (String field : condition.getHighlightField()) {
                highlightBuilder.field(field);
            }
            //是否要求字段匹配
            highlightBuilder.requireFieldMatch(condition.getHighlightFieldMatch());
            //前缀
            highlightBuilder.preTags(condition.getHighlightPreTags());
            //后缀
            highlightBuilder.postTags(condition.getHighlightPostTags());
            // The highlighter's fragment settings below are set after it is attached, and they
            // still apply because the source builder keeps this same builder object.
            searchSourceBuilder.highlighter(highlightBuilder);

            //偏移量 0为不截取
            highlightBuilder.fragmentSize(800000);
            // Zero fragments makes Elasticsearch return each highlighted field whole as a single
            // fragment, so highlightProcess rebuilds the full text rather than excerpts.
            highlightBuilder.numOfFragments(0);
        }
        //分页
        searchSourceBuilder.from(condition.getFrom());
        // from is the zero-based offset of the first hit and size is the page length. For example,
        // from 20 with size 10 returns hits 21 to 30.
        searchSourceBuilder.size(condition.getSize());
    }

    /**
     * 条件解析 判断连接方式 | & !
     *
     * @param queryBuilder 条件建造者
     * @param conditionMap 已封装好的条件
     * @param condition    查询条件容器
     */
    public void conditionAnalysis(BoolQueryBuilder queryBuilder,
                                  LinkedHashMap<String, String[]> conditionMap,
                                  ConditionContainer condition) {
        // Entries are handled in the linked map's insertion order, which follows the order in
        // which packagingConditions read the source map.
        Iterator<Map.Entry<String, String[]>> iterator = conditionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String[]> entry = iterator.next();
            String key = entry.getKey();
            String[] value = entry.getValue();
            String inquiryMode = null;
            // The element at position 0 is the query mode, and every later element becomes its own
            // clause under that mode. For example, "matchQuery;a;b" adds two matchQuery clauses
            // for the key, and an entry holding only a mode adds nothing.
            for (int i = 0; i < value.length; i++) {
                if (i == 0) {
                    inquiryMode = value[i];
                } else {
                    this.connectionConditionJudgment(key, value[i], queryBuilder, inquiryMode, condition);
                }
            }
        }
    }

    /**
     * 包装条件
     *
     * @param condition 源条件/整个Map
     * @return 封装好的条件
     */
    public LinkedHashMap<String, String[]> packagingConditions(HashMap<String, Object> condition) {
        //循环遍历源条件/整个Map 拆分后放入linkedHashMap中
        LinkedHashMap<String, String[]> linkedHashMap = new LinkedHashMap<>();
        // Each value has to be a String, or the cast throws ClassCastException.
        Set<Map.Entry<String, Object>> entries = condition.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            //分割 获取查询模式 | & ！ # 查询条件等等
            String[] split = value.split(";");
            // split drops trailing empty strings, so "termQuery;a;;" stores ["termQuery","a"]. An
            // empty value stores [""], which makes "" the mode and adds no clauses.
            linkedHashMap.put(key, split);
        }
        return linkedHashMap;
    }

    /**
     * 连接条件 判断连接方式 | & !
     *
     * @param k          查询的字段
     * @param v          查询的关键字
     * @param boolQuery  查询源
     * @param inquiryMode 查询方式
     * @param condition  查询条件容器
     */
    public void connectionConditionJudgment(String k, String v, BoolQueryBuilder boolQuery, String inquiryMode, ConditionContainer condition) {
        // An unknown query mode gives null from inquiryMode and is reported as an exception here
        // instead of adding an empty clause.
        QueryBuilder queryBuilder = this.inquiryMode(k, v, inquiryMode);
        if (queryBuilder == null) {
            throw new RuntimeException("es查不到对应的查询器");
        }
        // The connect mode applies to every clause in one conditionAnalysis pass: "|" gives
        // should, "!" gives must_not, and "&" or any other value gives must.
        String connectMode = condition.getConnectMode();
        if ("|".equals(connectMode)) {
            boolQuery.should(queryBuilder);
        } else if ("&".equals(connectMode)) {
            boolQuery.must(queryBuilder);
        } else if ("!".equals(connectMode)) {
            boolQuery.mustNot(queryBuilder);
        } else {
            //默认
            boolQuery.must(queryBuilder);
        }
    }

    /**
     * 连接条件 根据关键字结尾判断连接方式 | & ! #
     *
     * @param k          查询的字段
     * @param v          查询的关键字
     * @param boolQuery  查询源
     * @param inquiryMode 查询方式
     */
    public void connectionConditionJudgment(String k, String v, BoolQueryBuilder boolQuery, String inquiryMode) {
        // The clause type is chosen from the value's last character. The whole value, including
        // that marker character, is passed unchanged to inquiryMode.
        QueryBuilder queryBuilder = this.inquiryMode(k, v, inquiryMode);
        if (queryBuilder == null) {
            throw new RuntimeException("es查不到对应的查询器");
        }
        // A value ending in "#" becomes a filter clause, which has to match but does not affect
        // scoring. Any other final character falls through to must.
        if (v.endsWith("|")) {
            boolQuery.should(queryBuilder);
        } else if (v.endsWith("&")) {
            boolQuery.must(queryBuilder);
        } else if (v.endsWith("!")) {
            boolQuery.mustNot(queryBuilder);
        } else if (v.endsWith("#")) {
            boolQuery.filter(queryBuilder);
        } else {
            //默认
            boolQuery.must(queryBuilder);
        }
    }

    /**
     * 获取查询方式 精准 | 模糊 | 通配符 | 前缀
     *
     * @param k           查询的字段
     * @param v           查询的关键字
     * @param inquiryMode 查询方式
     * @return 查询方式
     */
    public QueryBuilder inquiryMode(String k, String v, String inquiryMode) {
        // Maps a mode name to a leaf query on field k. The names are case-sensitive, and the
        // returned null is what callers turn into an exception.
        switch (inquiryMode) {
            case "termQuery":
                //精准
                return QueryBuilders.termQuery(k, v);
            // With AND, every term the analyzer produces from v has to appear in the field, not
            // just any one of them.
            case "matchQuery":
                //词组查询 会分词
                return QueryBuilders.matchQuery(k, v).operator(Operator.AND);
            //这里取且的结果  软件开发工程学院 -> 查询结果:既有 软件 也有 开发 也有 工程 学院
            //or的结果则为值有其中一个词即可
            case "prefixQuery":
                //前缀匹配
                return QueryBuilders.prefixQuery(k, v);
            case "wildcardQuery":
                //支持通配符
                return QueryBuilders.wildcardQuery(k, v);
            case "regexpQuery":
                //正则匹配
                return QueryBuilders.regexpQuery(k, v);
            case "fuzzyQuery":
                // 模糊查询
                return QueryBuilders.fuzzyQuery(k, v);
            // The field k is ignored here because the query matches on document ids.
            case "idsQuery":
                // 多ids查询
                IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery();
                //格式为id1,id2,id3...
                idsQueryCondition(idsQueryBuilder, v);
                return idsQueryBuilder;
            // Only the bracket form sets bounds. Any other value gives a range query with no
            // bounds.
            case "rangeQuery":
                // 范围查询
                RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(k);
                //格式为 不包含最值(a,b) 包含最值[a,b] 范围由一个单位逗号分隔
                rangeQueryCondition(rangeQuery, v);
                return rangeQuery;
            // Unlisted modes return null, and both connectionConditionJudgment overloads throw on
            // that null.
            default:
                return null;
        }
    }

    /**
     * 多ids查询条件封装
     *
     * @param idsQuery ids查询对象
     * @param value    值列表
     */
    public void idsQueryCondition(IdsQueryBuilder idsQuery, String value) {
        // The last character of the value is dropped before splitting on commas, so one trailing
        // marker is expected. For example, "a,b,c|" gives ids a, b, c, while "a,b" gives only a.
        // An empty value throws StringIndexOutOfBoundsException.
        String[] valueArr = value.substring(0, value.length() - 1).split(",");
        idsQuery.addIds(valueArr);
    }

    /**
     * 范围查询条件封装
     *
     * @param rangeQuery 范围查询对象
     * @param value      范围值
     */
    public void rangeQueryCondition(RangeQueryBuilder rangeQuery, String value) {
        // Expects the form "[start,end]", where each bracket is "(" or "[" on the left and ")" or
        // "]" on the right and both bounds are whole numbers.
        if (value.contains("(") || value.contains("[")) {
            //获取起始范围
            int i = value.lastIndexOf(",");
            // Everything between the first character and the last comma is the start. For
            // "[10,20)", i is 3 and the start is 10. A non-numeric bound throws
            // NumberFormatException.
            long startsRangeNumber = Long.parseLong(value.substring(1, i));
            if (value.startsWith("(")) {
                //不包含左值
                rangeQuery.gt(startsRangeNumber);
            } else if (value.startsWith("[")) {
                //包含左值
                rangeQuery.gte(startsRangeNumber);
            }
            //获取结尾范围
            long endsRangeNumber = Long.parseLong(value.substring(i + 1, value.length() - 1));
            // For "[10,20)", the end is the text between positions 4 and 6, which is 20. The
            // bounds are then gte 10 and lt 20, so the range covers 10 through 19.
            if (value.endsWith(")")) {
                //不包含右值
                rangeQuery.lt(endsRangeNumber);
            } else if (value.endsWith("]")) {
                //包含右值
                rangeQuery.lte(endsRangeNumber);
            }
        }
    }

    /**
     * Creates an index from a field list, then records it in the record index. When
     * indexRecordTable is non-null, that container is created instead of indexContainer. The
     * recording step still always describes indexContainer.
     */
    @Override
    public void saveIndex(IndexContainer indexContainer, IndexContainer indexRecordTable) throws IOException {
        Map<String, Object> mapping = new HashMap<>();
        Map<String, Object> settings = new HashMap<>();
        CreateIndexResponse createIndexResponse = null;
        // A null record container means a normal call from outside. A non-null container comes
        // only from the recursive call below, which creates the record index itself.
        if (indexRecordTable == null) {
            //真正接收到的
            //拼装properties元素
            this.attributeEncapsulation(indexContainer.getIndexInfo(), mapping, settings);

            CreateIndexRequest request = new CreateIndexRequest(indexContainer.getIndex());
            // The shard and replica counts are taken from the container. loadFromMap then adds any
            // analysis settings collected from the fields.
            request.settings(Settings.builder().
                    put("index.number_of_shards", indexContainer.getNumberOfShards().intValue()).
                    put("index.number_of_replicas", indexContainer.getNumberOfReplicas().intValue()).
                    loadFromMap(settings)
            );
            // mapping holds just one "properties" object, built by attributeEncapsulation.
            request.mapping(mapping);
            createIndexResponse = getClient(indexContainer.getEsGroup()).indices().create(request, RequestOptions.DEFAULT);
        } else {
            //拼装properties元素
            this.attributeEncapsulation(indexRecordTable.getIndexInfo(), mapping, settings);

            CreateIndexRequest request = new CreateIndexRequest(indexRecordTable.getIndex());
            request.settings(Settings.builder().
                    put("index.number_of_shards", indexRecordTable.getNumberOfShards().intValue()).
                    put("index.number_of_replicas", indexRecordTable.getNumberOfReplicas().intValue()).
                    loadFromMap(settings)
            );
            request.mapping(mapping);
            createIndexResponse = getClient(indexRecordTable.getEsGroup()).indices().create(request, RequestOptions.DEFAULT);
        }
        // The record step only runs when both the master and the required shard copies have
        // acknowledged creation. Otherwise the method returns quietly and writes no record.
        boolean acknowledged = createIndexResponse.isAcknowledged();
        boolean shardsAcknowledged = createIndexResponse.isShardsAcknowledged();
        if (acknowledged && shardsAcknowledged) {
            System.out.println("索引创建成功!");
            //判断是否有索引信息表,
            // 有则存数据,无则创建索引信息表并开始第一次保存信息
            Boolean index = getIndex(Constant.INDEX_RECORD_TABLE, Constant.INDEX_RECORD_TABLE_DEFAULT_GROUP);
            // The record index is always looked up in the default record group, whatever group the
            // new index was created in.
            if (index) {
                //存索引信息
                saveIndexInfo(indexContainer);
            } else {
                // Describes the record index itself: the first four fields are keywords, and the
                // creation and update dates are long values in epoch milliseconds.
                IndexContainer container = new IndexContainer();
                container.setEsGroup(Constant.INDEX_RECORD_TABLE_DEFAULT_GROUP);
                container.setIndex(Constant.INDEX_RECORD_TABLE);
                //拼装索引信息
                List<FieldInfo> list = new ArrayList<>();
                FieldInfo fieldInfo1 = new FieldInfo();
                fieldInfo1.setFieldName("id");
                fieldInfo1.setFieldType("keyword");
                FieldInfo fieldInfo2 = new FieldInfo();
                fieldInfo2.setFieldName("indexName");
                fieldInfo2.setFieldType("keyword");
                FieldInfo fieldInfo3 = new FieldInfo();
                fieldInfo3.setFieldName("fieldCorrespondingType");
                fieldInfo3.setFieldType("keyword");
                FieldInfo fieldInfo4 = new FieldInfo();
                fieldInfo4.setFieldName("state");
                fieldInfo4.setFieldType("keyword");
                FieldInfo fieldInfo5 = new FieldInfo();
                fieldInfo5.setFieldName("creationDate");
                fieldInfo5.setFieldType("long");
                FieldInfo fieldInfo6 = new FieldInfo();
                fieldInfo6.setFieldName("updateDate");
                fieldInfo6.setFieldType("long");
                list.add(fieldInfo1);
                list.add(fieldInfo2);
                list.add(fieldInfo3);
                list.add(fieldInfo4);
                list.add(fieldInfo5);
                list.add(fieldInfo6);
                container.setIndexInfo(list);
                // The recursive call creates the record index. Within that call, the existence
                // check then succeeds, so the recursion saves the row for the original
                // indexContainer and the outer call saves nothing more.
                saveIndex(indexContainer, container);
            }
        }
    }

    /**
     * 保存索引数据
     */
    private void saveIndexInfo(IndexContainer indexContainer) throws IOException {
        // Builds one record row with a new random id, state "1" and matching creation and update
        // times.
        Map<String, Object> map = new HashMap<>();
        // UUID text with its dashes removed gives 32 hex characters. It is used both as the stored
        // id field and as the document id.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        map.put("indexName", indexContainer.getIndex());
        map.put("id", uuid);
        map.put("state", "1");
        // Both dates are the same epoch-millisecond value at the time the row is written.
        long time = new Date().getTime();
        map.put("creationDate", time);
        map.put("updateDate", time);
        StringBuilder sb = new StringBuilder();
        // Each field is written as "name-type|". For example, fields id:keyword and age:long give
        // "id-keyword|age-long|".
        for (FieldInfo fieldInfo : indexContainer.getIndexInfo()) {
            sb.append(fieldInfo.getFieldName());
            sb.append("-");
            sb.append(fieldInfo.getFieldType());
            sb.append("|");
        }
        map.put("fieldCorrespondingType", sb.toString());
        IndexRequest request = new IndexRequest(Constant.INDEX_RECORD_TABLE)
                .id(uuid)
                .source(map);
        // The row is written through the default record-group client, the same group in which
        // saveIndex looked for the record index.
        getClient(Constant.INDEX_RECORD_TABLE_DEFAULT_GROUP).index(request, RequestOptions.DEFAULT);
    }

    /**
     * 拼装properties元素
     */
    private void attributeEncapsulation(List<FieldInfo> indexInfo, Map<String, Object> mapping, Map<String, Object> settings) {
        //拼装properties元素
        Map<String, Object> properties = new HashMap<>();
        // Fills mapping and settings, which the caller passes in and owns. A field without a type
        // or name throws after earlier fields have already been added to these maps.
        Iterator<FieldInfo> iterator = indexInfo.iterator();
        while (iterator.hasNext()) {
            FieldInfo info = iterator.next();
            Map<String, Object> map = new HashMap<>();
            // The field's mapping uses its analyzer value as the analyzer name. Separately, one
            // custom analyzer called "ik" is defined with that value as its tokenizer.
            if (info.getAnalyzer() != null && !"".equals(info.getAnalyzer())) {
                //下面的hashMap构建：
                //settings:{
                // "analysis": {
                //      "analyzer": {
                //          "ik": {
                //              "tokenizer": "ik_max_word"
                //          }
                //      }
                //  }
                //}
                map.put("analyzer", info.getAnalyzer());
                HashMap<String, Object> ik = new HashMap<>();
                ik.put("tokenizer", info.getAnalyzer());
                HashMap<String, Object> analyzer = new HashMap<>();
                analyzer.put("ik", ik);
                HashMap<String, Object> analysis = new HashMap<>();
                analysis.put("analyzer", analyzer);
                // Each field with an analyzer replaces the whole "analysis" entry. The settings
                // therefore end up with only the tokenizer of the last such field in list order.
                settings.put("analysis", analysis);
            }
            //下面的hashMap构建：
            //properties:{
            // "id": {
            //      "type": "keyword"
            //  }
            //}
            String fieldType = info.getFieldType();
            if (fieldType == null || "".equals(fieldType)) {
                throw new RuntimeException("字段类型不能为空");
            }
            // Any type text containing "+d" is mapped as long. Every other type text is passed to
            // Elasticsearch as it is.
            if (fieldType.contains("+d")) {
                map.put("type", "long");
            } else {
                map.put("type", fieldType);
            }
            // A format is added only when the type is exactly "date" and a non-empty format is
            // supplied. Otherwise Elasticsearch uses its default date formats.
            if (fieldType.equals("date")) {
                //当字段类型为DATE型后且传过来的参数中有所要求的日期格式传入时
                //将所要求的日期格式放入
                if (info.getFormat() != null && !"".equals(info.getFormat())) {
                    map.put("format", info.getFormat());
                }
            }
            // A repeated field name replaces the earlier field's mapping in properties.
            if (info.getFieldName() != null && !"".equals(info.getFieldName())) {
                properties.put(info.getFieldName(), map);
            } else {
                throw new RuntimeException("字段名称不能为空");
            }
        }
        // mapping ends up as {"properties": {name: {type, ...}}}, which saveIndex passes directly
        // to the create request.
        mapping.put("properties", properties);
    }

    /**
     * Checks whether the index exists, using the client for the given group. Every document
     * operation and deleteIndex call this before touching an index.
     */
    @Override
    public Boolean getIndex(String index, String esGroup) throws IOException {
        GetIndexRequest request = new GetIndexRequest(index);
        return getClient(esGroup).indices().exists(request, RequestOptions.DEFAULT);
    }

    @Override
    public AcknowledgedResponse deleteIndex(IndexContainer indexContainer) throws IOException {
        //判断是否有该索引
        String index = indexContainer.getIndex();
        String esGroup = indexContainer.getEsGroup();
        // A missing index is reported as an exception rather than as an unacknowledged response.
        if (!getIndex(index, esGroup)) {
            throw new RuntimeException("需要删除的索引不存在");
        }
        DeleteIndexRequest request = new DeleteIndexRequest(index);
        return getClient(esGroup).indices().delete(request, RequestOptions.DEFAULT);
    }

    /**
     * Finds the record row for one index name by an exact term match on the indexName keyword
     * field.
     */
    @Override
    public Map<String, Object> getIndexInfoDoc(String index, String esGroup) throws IOException {
        SearchRequest request = new SearchRequest(Constant.INDEX_RECORD_TABLE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.termQuery("indexName",index));
        request.source(searchSourceBuilder);
        // The search runs through the client for the group passed in, not the default record group
        // that saveIndexInfo writes to.
        SearchResponse search = getClient(esGroup).search(request, RequestOptions.DEFAULT);
        Map<String, Object> sourceAsMap = null;
        // Without a size setting, Elasticsearch returns at most 10 hits. When several rows match,
        // the last returned hit's source wins.
        for (SearchHit hit : search.getHits().getHits()) {
            sourceAsMap = hit.getSourceAsMap();
        }
        // null means no record row was found.
        return sourceAsMap;
    }

    /**
     * 公共参数校验和验证风格参数 （删除和跟新）：
     *
     * @param map        原始参数
     * @param primaryKey 主键字段名称
     * @return 主键字段值
     */
    private String publicParameterVerification(Map<String, Object> map, String primaryKey) {
        // A missing key field and a present key with a null or empty value are reported as two
        // separate errors.
        if (!map.containsKey(primaryKey)) {
            throw new RuntimeException("指定的主键字段在文档中找不到【primaryKeyField='" + primaryKey + "'】");
        }
        // The key value has to be a String. A numeric id throws ClassCastException.
        String primaryValue = (String) map.get(primaryKey);
        if (primaryValue == null || "".equals(primaryValue)) {
            throw new RuntimeException("指定的主键字段在文档中的值为空【primaryKeyField='" + primaryKey + "'】");
        }
        return primaryValue;
    }
}
