/*
 * Bundles what is needed to seed one index with documents: the index and group, the property list
 * used to define the index when it does not exist, the primary-key field, and the documents as
 * field maps. EsInitDataController.save fills it from the request, and saveObj passes it to
 * IEsInitDataService.
 */
package bee.cloud.service.esearch.container;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @Description: 初始化数据类
 */
public class InitData implements Serializable {

	/** 索引 */
	private String index;

	/** 组织 */
	private String esGroup;

	/** 属性集合 */
	private List<Map<String, Object>> tableProperties;

	/** ES中对应的主键字段 */
	private String primaryKeyField;

	/** 数据文档集合 */
	private List<Map<String, Object>> docList;

	public String getEsGroup() {
		return esGroup;
	}

	public void setEsGroup(String esGroup) {
		this.esGroup = esGroup;
	}

	public List<Map<String, Object>> getTableProperties() {
		return tableProperties;
	}

	public void setTableProperties(List<Map<String, Object>> tableProperties) {
		this.tableProperties = tableProperties;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getPrimaryKeyField() {
		return primaryKeyField;
	}

	public void setPrimaryKeyField(String primaryKeyField) {
		this.primaryKeyField = primaryKeyField;
	}

	public List<Map<String, Object>> getDocList() {
		return docList;
	}

	public void setDocList(List<Map<String, Object>> docList) {
		this.docList = docList;
	}

}
