/*
 * Turns request parameters into search conditions and sends create, update, delete or search work
 * to the ES service. matchingAttribute reads the index's field-type record and builds paging,
 * sort, group, highlight and per-field query strings on the RequestParameter. Each query string
 * starts with a mode prefix such as "termQuery;". It then sets the request type to GET and calls
 * executeParsing. executeParsing picks post, update, delete or get by request type; each checks
 * its required fields and copies them into a new ConditionContainer before calling esService. Only
 * GET returns documents; the other types return an empty list.
 */
package bee.cloud.service.esearch.service.impl;

import bee.cloud.core.db.RequestParam;
import bee.cloud.service.esearch.container.ConditionContainer;
import bee.cloud.service.esearch.container.InitData;
import bee.cloud.service.esearch.container.RequestParameter;
import bee.cloud.service.esearch.service.IEsInitDataService;
import bee.cloud.service.esearch.service.IRequestParsing;
import bee.cloud.service.esearch.util.Constant;
import bee.tool.Tool;
import bee.tool.date.Dater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Es 请求解析服务类
 */
@Component
public class RequestParsingImpl implements IRequestParsing
{

	@Autowired
	private EsServiceImpl esService;

	/**
	 * Used only by post, to register an index that esService does not yet know.
	 */
	@Autowired
	private IEsInitDataService esInitDataService;

	@Override
	public List<Map<String, Object>> matchingAttribute(RequestParam params, RequestParameter requestParameter) throws IOException
	{
		// Maps a field name to a string of the form "mode;value", which is produced by inquiryMode
		// or by the ids branch.
		Map<String, Object> query = new HashMap<>();// 进行模糊查询的条件
		Map<String, String> sortMap = new LinkedHashMap<>();// 排序条件
		Map<String, String> highLightFieldMap = new HashMap<>(); // 要高亮的字段

		// 多字段查询的查询条件 仅仅用于multi_match
		Map<String, Object> queryFieldMap = new HashMap<>();

		// Filled from the part after ";" in the group parameter; the multi-field query value is
		// applied to each of these fields.
		List<String> queryField = new ArrayList<>();// 多字段查询的查询条件的保存
		
		// 先获得索引信息表中的字段 以及字段对应的类型
		Map<String, Object> indexInfoDoc = esService.getIndexInfoDoc(requestParameter.getIndex(), Constant.INDEX_RECORD_TABLE_DEFAULT_GROUP);
		List<String> fieldList = new ArrayList<String>();
		Map<String, String> fieldCorrespondingTypeMap = new HashMap<>();
		// The record's fieldCorrespondingType has the form "field-type|field-type". For example,
		// "name-keyword|age-integer" gives fieldList [name, age] and maps name to keyword and age
		// to integer.
		if (indexInfoDoc == null)
			throw new RuntimeException("索引信息记录表不存在查询的索引");
		else
		{
			String fieldCorrespondingType = (String) indexInfoDoc.get("fieldCorrespondingType");
			String[] fieldCorrespondingTypeArr = fieldCorrespondingType.split("\\|");
			for (String fieldAndType : fieldCorrespondingTypeArr)
			{
				String[] fieldAndTypeArr = fieldAndType.split("-");
				fieldList.add(fieldAndTypeArr[0]);
				fieldCorrespondingTypeMap.put(fieldAndTypeArr[0], fieldAndTypeArr[1]);
			}
		}

		// 开始与结束 从不从0开始
		requestParameter.setFrom((params.asInt(Constant.PAGE_NO_KEY, 1) - 1) * params.asInt(Constant.PAGE_SIZE_KEY, 20));
		// Page numbers start at 1. With pageNo 3 and pageSize 20, the offset above is (3-1)*20 =
		// 40. Size uses the same default of 20.
		requestParameter.setSize(params.asInt(Constant.PAGE_SIZE_KEY, 20));

		if (params.has(Constant.SORT_KEY))
		{
			// A trailing "+" means ascending and "-" means descending; no suffix also means
			// ascending. For example, "name+,age-,id" gives name ASC, age DESC, id ASC, and the
			// LinkedHashMap keeps that order.
			String[] sortRules = params.asText(Constant.SORT_KEY).split(",");
			for (String sortRule : sortRules)
			{
				if (sortRule.endsWith("+"))
					sortMap.put(sortRule.substring(0, sortRule.length() - 1), Constant.SORT_ASC);
				else if (sortRule.endsWith("-"))
					sortMap.put(sortRule.substring(0, sortRule.length() - 1), Constant.SORT_DESC);
				else
					sortMap.put(sortRule, Constant.SORT_ASC);
			}
		}

		if (params.has(Constant.CONNECT_MODE_KEY))
			requestParameter.setConnectMode(params.asText(Constant.CONNECT_MODE_KEY));

		// es 分组集合
		String[] split = null;
		if (params.has(Constant.GROUP_KEY))
		{
			// "g;a,b" sets group g and query fields [a, b]. "g" or "g;" sets only group g, because
			// split drops the trailing empty part. Three or more parts set no group, but split is
			// still kept for the highlight step.
			String condition = params.asText(Constant.GROUP_KEY);
			if (condition.contains(";"))
			{
				split = condition.split(";");
				if (split.length == 2)
				{
					// 分组和多属性查询
					requestParameter.setEsGroup(split[0]);
					queryField.addAll(Arrays.asList(split[1].split(",")));
				} else if (split.length == 1)
				{
					// 分组
					requestParameter.setEsGroup(split[0]);
				}
			} else
				requestParameter.setEsGroup(condition);

		}

		if (params.has(Constant.HIGHLIGHT_KEY))
		{
			// 获取要高亮的字段
			String highlightStr = params.asText(Constant.HIGHLIGHT_KEY);
			// With a multi-field query and a two-part group, the highlight list is extended with
			// the query fields it lacks. For example, highlight "a" with group "g;a,b" gives
			// "a,b".
			if (params.has(Constant.MULTI_FIELD_QUERY) && split != null)
			{
				// 开启了多字段查询，那么查询栏必须要分两等份
				if (split.length == 2)
				{
					// 高亮的字段必须要与查询的字段相一致才有意义
					String[] arr1 = highlightStr.split(",");
					String[] arr2 = split[1].split(",");
					List<String> list1 = Arrays.asList(arr1);
					List<String> list2 = new ArrayList<>(Arrays.asList(arr2));

					for (String s1 : list1)
					{
						if (list2.contains(s1))
							list2.remove(s1);
					}

					highLightFieldMap.put("field", highlightStr + "," + String.join(",", list2));
				} else
					highLightFieldMap.put("field", highlightStr);
			} else
				highLightFieldMap.put("field", highlightStr);
		} else if (params.has(Constant.MULTI_FIELD_QUERY) && split != null && split.length == 2)
			highLightFieldMap.put("field", split[1]);

		// Values that are null or empty are skipped, and so are the control keys handled above.
		// The ids key is stored as-is without the field check. Every other key goes through
		// inquiryMode, which ignores names that are not fields of the index.
		params.forEach((k, v) -> {
			if (v == null)
				return;
			if ("".equals(v.asText()))
				return;
			if (k.equals(Constant.PAGE_NO_KEY))
				return;
			else if (k.equals(Constant.PAGE_SIZE_KEY))
				return;
			else if (k.equals(Constant.SORT_KEY))
				return;
			else if (k.equals(Constant.HIGHLIGHT_KEY))
				return;
			else if (k.equals(Constant.CONNECT_MODE_KEY))
				return;
			else if (k.equals(Constant.GROUP_KEY))
				return;
			else if (k.equals(Constant.MULTI_FIELD_QUERY))
			{
				// 多字段查询
				for (String s2 : queryField)
				{
					if (queryField.size() == 0)
						continue;
					// Each multi-field target gets the same value, and the results go into
					// queryFieldMap rather than query.
					inquiryMode(s2, v.asText(), fieldList, fieldCorrespondingTypeMap, queryFieldMap);
				}
				return;
			} else if (k.equals(Constant.IDS_QUERY))
			{
				// 多ID查询
				query.put(k, "idsQuery;" + v.asText());
			} else
				inquiryMode(k, v.asText(), fieldList, fieldCorrespondingTypeMap, query);

		});
		// The request type is forced to GET, so executeParsing always sends this parsed request to
		// get.
		requestParameter.setSort(sortMap);
		requestParameter.setHighlight(highLightFieldMap);
		requestParameter.setQuery(query);
		requestParameter.setRequestType("GET");
		requestParameter.setQueryFieldMap(queryFieldMap);

		return executeParsing(requestParameter);
	}

	/**
	 * Encodes one field condition as "mode;value" and writes it into the given map, which is query
	 * or queryFieldMap. Any bracket or parenthesis in the value makes it a range. Otherwise the
	 * field's type chooses term or match. Commas in the value become ";" separators.
	 */
	public void inquiryMode(String k, String vStr, List<String> fieldList, Map<String, String> fieldCorrespondingTypeMap, Map<String, Object> query)
	{
		// Fields missing from the index record are dropped, so unknown parameters add no
		// condition.
		if (!fieldList.contains(k))
			return;
		String type = fieldCorrespondingTypeMap.get(k);
		// key(字段) 查询模式 范围(rangeQuery) 或者 完全匹配(termQuery) 以及 分词查询(matchQuery)
		if (vStr.contains("[") || vStr.contains("]") || vStr.contains("(") || vStr.contains(")"))
		{
			// A date range must be exactly two comma-separated values inside its brackets. The
			// brackets are kept and the values become epoch millis, so "[a,b]" turns into
			// "rangeQuery;[ta,tb]".
			if ("long+d".equals(type))
			{
				String first = vStr.substring(0, 1);
				String last = vStr.substring(vStr.length() - 1);
				String condition = vStr.substring(1, vStr.length() - 1);
				String[] strings = condition.split(",");

				long time1 = Dater.instence(strings[0]).getTime();
				long time2 = Dater.instence(strings[1]).getTime();
				StringBuilder vStrBuilder = new StringBuilder("rangeQuery;");
				vStr = vStrBuilder.append(first).append(time1).append(",").append(time2).append(last).toString();
			} else
				vStr = "rangeQuery;" + vStr;
		} else
		{
			// 是否是keyword 关键字 如果是必定是字符串 通通转化成term(直接匹配) 如果不是
			// 那么以分词的形式去搜寻
			if ("keyword".equals(type))
			{
				// A keyword value "a,b" becomes "termQuery;a;b".
				vStr = "termQuery;" + vStr.replace(",", ";");
			} else if ("integer,long,short,byte,double,float,half_float,scaled_float".contains(type))
			{
				// The test uses String.contains, so any type that is a substring of this list
				// matches, such as "long" or "float". "long+d" is not a substring of the list, so
				// it goes on to the next branch.
				vStr = "termQuery;" + vStr.replace(",", ";");
			} else if ("long+d".contains(type))
			{
				// Each comma-separated date is turned into epoch millis. "x,y" becomes
				// "termQuery;tx;ty;" with a trailing ";".
				String[] split = vStr.split(",");
				StringBuilder vStrBuilder = new StringBuilder("termQuery;");

				for (String s : split)
				{
					long time = Dater.instence(s).getTime();
					vStrBuilder.append(time).append(";");
				}

				vStr = vStrBuilder.toString();
			} else if ("boolean".equals(type))
			{
				vStr = "termQuery;" + vStr.replace(",", ";");
			} else
			{
				// Any type not listed above, for example text, is searched by analysed match.
				vStr = "matchQuery;" + vStr.replace(",", ";");
			}
		}

		query.put(k, vStr);
	}

	@Override
	public List<Map<String, Object>> executeParsing(String jsonStr) throws IOException
	{

		// The JSON must carry the requestType and the fields that the chosen operation checks.
		RequestParameter requestParameter = Tool.Json.readValue(jsonStr, RequestParameter.class);

		return executeParsing(requestParameter);
	}

	@Override
	public List<Map<String, Object>> executeParsing(RequestParameter requestParameter) throws IOException
	{
		// The upper-casing makes the type case-insensitive, so "get" works too. A type that is not
		// listed falls through to the empty list below.
		String requestType = requestParameter.getRequestType().toUpperCase();
		ConditionContainer container = new ConditionContainer();
		switch (requestType)
		{
		// 增加的方法
		case "POST":
			post(requestParameter, container);
			break;
		// 修改的方法
		case "PUT":
			update(requestParameter, container);
			break;
		// 删除的方法
		case "DELETE":
			delete(requestParameter, container);
			break;
		// 查询的方法
		case "GET":
			return get(requestParameter, container);
		}

		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Requires an index, a group and at least one id, in that order; the first one missing throws.
	 */
	public void delete(RequestParameter requestParameter, ConditionContainer container) throws IOException
	{
		String index = requestParameter.getIndex();
		if (index == null || "".equals(index))
			throw new RuntimeException("索引不能为空");
		container.setIndex(index);

		String esGroup = requestParameter.getEsGroup();
		if (esGroup == null || "".equals(esGroup))
			throw new RuntimeException("es分组不能为空");
		container.setEsGroup(esGroup); // 设置分组

		List<String> deleteIdList = requestParameter.getDeleteIdList();
		if (deleteIdList == null || deleteIdList.size() < 1)
			throw new RuntimeException("没有任何删除条件");
		container.setDeleteIdList(deleteIdList);

		esService.deleteDoc(container);
	}

	/**
	 * Requires an index, a group, a primary key field and a non-empty document list before calling
	 * updateDoc.
	 */
	public void update(RequestParameter requestParameter, ConditionContainer container) throws IOException
	{
		// 添加索引
		String index = requestParameter.getIndex();
		if (index == null || "".equals(index))
			throw new RuntimeException("索引不能为空");
		container.setIndex(index);

		String esGroup = requestParameter.getEsGroup();
		if (esGroup == null || "".equals(esGroup))
			throw new RuntimeException("es分组不能为空");
		container.setEsGroup(esGroup); // 设置分组

		String primaryKey = requestParameter.getPrimaryKey();
		if (primaryKey == null || "".equals(primaryKey))
			throw new RuntimeException("主键字段必须指定");
		container.setPrimaryKey(primaryKey); // 设置获取的主键字段

		List<Map<String, Object>> data = requestParameter.getData();
		if (data == null || data.size() <= 0)
			throw new RuntimeException("更新的文档为空");
		container.setData(data);

		esService.updateDoc(container);
	}

	public void post(RequestParameter requestParameter, ConditionContainer container) throws IOException
	{
		String index = requestParameter.getIndex();
		if (index == null || "".equals(index))
			throw new RuntimeException("es索引不能为空");
		container.setIndex(index);

		String esGroup = requestParameter.getEsGroup();
		if (esGroup == null || "".equals(esGroup))
			throw new RuntimeException("es分组不能为空");
		container.setEsGroup(esGroup); // 设置分组

		// 如果索引是新索引 那么还要有一个字段构成表
		if (!esService.getIndex(index, esGroup))
		{
			// The index is created only when esService reports it absent, and its field
			// configuration must then be given. This runs before the primary key and data checks.
			List<?> tableProperties = requestParameter.getConfigList();
			if (null == tableProperties || tableProperties.size() == 0)
				throw new RuntimeException("不存在表字段信息");
			InitData initData = new InitData();
			initData.setTableProperties(requestParameter.getConfigList()); // 设置配置信息
			initData.setIndex(requestParameter.getIndex());
			initData.setEsGroup(requestParameter.getEsGroup());
			esInitDataService.saveIndex(initData);
		}

		String primaryKey = requestParameter.getPrimaryKey();
		if (primaryKey == null || "".equals(primaryKey))
			throw new RuntimeException("主键字段必须指定");
		container.setPrimaryKey(primaryKey); // 设置获取的主键字段

		List<Map<String, Object>> data = requestParameter.getData();
		if (data == null || data.size() <= 0)
			throw new RuntimeException("保存的文档为空");
		container.setData(data);

		esService.saveDoc(container);
	}

	/**
	 * Copies only the settings that are present, so unset ones keep the container's own values.
	 * The exception is queryFieldMap, which is copied as it is.
	 */
	public List<Map<String, Object>> get(RequestParameter requestParameter, ConditionContainer container) throws IOException
	{
		String index = requestParameter.getIndex();
		if (index == null || "".equals(index))
			throw new RuntimeException("索引不能为空【index】");
		container.setIndex(index);

		String esGroup = requestParameter.getEsGroup();
		if (esGroup == null || "".equals(esGroup))
			throw new RuntimeException("es分组不能为空【group】");
		container.setEsGroup(esGroup); // 设置分组

		Integer timeOut = requestParameter.getTimeOut(); // 最长执行时间

		if (timeOut != null)
			container.setTimeOut(timeOut);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> query = requestParameter.getQuery(); // 查询条件
		if (query != null && query.size() > 0)
		{
			// The conditions go into the container as a one-element list, and only when there is
			// at least one.
			list.add(query);
			container.setData(list);
		}
		container.setQueryFieldMap(requestParameter.getQueryFieldMap());

		String connectMode = requestParameter.getConnectMode();

		if (connectMode != null && !"".equals(connectMode))
			container.setConnectMode(connectMode);

		// 排序的条件
		Map<String, String> sort = requestParameter.getSort();
		if (sort != null && sort.size() > 0)
			container.setSortCondition(sort);

		Integer from = requestParameter.getFrom();// 起始位置
		Integer size = requestParameter.getSize();// 每页数量

		if (from != null)
			container.setFrom(from);
		if (size != null)
			container.setSize(size);

		// 高亮部分
		Map<String, String> highlight = requestParameter.getHighlight();
		if (highlight != null && highlight.size() > 0)
		{
			// Keys are compared case-insensitively. The field value is split on commas into the
			// list of fields to highlight. fieldMatch accepts only "true" or "false" in any case;
			// any other value leaves the setting unchanged.
			highlight.forEach((k, v) -> {
				if ("FIELD".equals(k.toUpperCase()))
				{
					String[] fields = v.split(",");
					ArrayList<String> fieldList = new ArrayList<>();
					for (String field : fields)
						fieldList.add(field);
					container.setHighlightField(fieldList);
				} else if ("PRETAGS".equals(k.toUpperCase()))
				{
					container.setHighlightPreTags(v);
				} else if ("POSTTAGS".equals(k.toUpperCase()))
				{
					container.setHighlightPostTags(v);
				} else if ("FIELDMATCH".equals(k.toUpperCase()))
				{
					if ("TRUE".equals(v.toUpperCase()))
						container.setHighlightFieldMatch(true);
					else if ("FALSE".equals(v.toUpperCase()))
						container.setHighlightFieldMatch(false);
				}
			});
		}

		return esService.getDoc(container);
	}

}
