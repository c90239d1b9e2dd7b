/*
 * Carries the settings of one Elasticsearch operation: index and group, primary key, rows to
 * write, ids to delete, query fields and how they are joined, sort, highlighting, timeout and
 * paging window. The join mode, highlight settings and timeout start from Constant defaults; from
 * and size stay null until set.
 */
package bee.cloud.service.esearch.container;

import bee.cloud.service.esearch.util.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @Description: ES操作条件
 */
@Data
public class ConditionContainer {
	private String index;
	private String esGroup;
	private String primaryKey;
	private List<Map<String, Object>> data;
	private List<String> deleteIdList;
	private Map<String, Object> queryFieldMap;
	private String connectMode = Constant.CONNECT_MODE;
	private Map<String, String> sortCondition;
	private ArrayList<String> highlightField;
	private Boolean highlightFieldMatch = Constant.HIGH_LIGHT_FIELD_MATCH;
	private String highlightPreTags = Constant.HIGH_LIGHT_PRE_TAGS;
	private String highlightPostTags = Constant.HIGH_LIGHT_POST_TAGS;
	private Integer timeOut = Constant.TIME_OUT;
	private Integer from;
	private Integer size;
}
