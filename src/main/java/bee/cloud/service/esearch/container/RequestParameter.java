/*
 * Bundles what a caller sends for one Elasticsearch request: index, group, key field, rows, HTTP
 * verb, field list, ids to delete, paging, timeout, a raw query or field query map, sort,
 * highlight and join mode. Nothing has a default, so every unset field is null.
 */
package bee.cloud.service.esearch.container;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @Description: ES请求参数
 */
@Data
public class RequestParameter {
	private String index;
	private String esGroup;
	private String primaryKey;
	private List<Map<String, Object>> data;
	/** POST、PUT、DELETE、GET */
	private String requestType;
	/** 表字段信息 {name, type} */
	private List configList;
	private List<String> deleteIdList;
	private Integer from;
	private Integer size;
	private Integer timeOut;
	private Map<String, Object> query;
	private Map<String, Object> queryFieldMap;
	private Map<String, String> sort;
	private Map<String, String> highlight;
	private String connectMode;
}
