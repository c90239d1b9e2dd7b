/*
 * Holds the definition of one index to create: its name, shard and replica counts, per-field
 * settings and group. EsIndexOperationController binds it from the JSON request body and passes it
 * to IEsService.saveIndex.
 */
package bee.cloud.service.esearch.container;

import bee.cloud.service.esearch.util.Constant;

import java.util.List;

/**
  * @Description: ES索引信息
  */
public class IndexContainer {

	private String index;

	/** 分片个数 */
	private Integer numberOfShards = Constant.ES_NUMBER_OF_SHARDS;

	/** 分片副本个数 */
	private Integer numberOfReplicas = Constant.ES_NUMBER_OF_REPLICAS;

	/** 索引中对应字段的信息 */
	private List<FieldInfo> indexInfo;

	private String esGroup;

	public String getEsGroup() {
		return esGroup;
	}

	public void setEsGroup(String esGroup) {
		this.esGroup = esGroup;
	}

	public Integer getNumberOfReplicas() {
		return numberOfReplicas;
	}

	public void setNumberOfReplicas(Integer numberOfReplicas) {
		this.numberOfReplicas = numberOfReplicas;
	}

	public Integer getNumberOfShards() {
		return numberOfShards;
	}

	/**
	 * Shard and replica counts start at the Constant defaults. Passing null here, or an explicit
	 * null in the request JSON, replaces the default with null.
	 */
	public void setNumberOfShards(Integer numberOfShards) {
		this.numberOfShards = numberOfShards;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public List<FieldInfo> getIndexInfo() {
		return indexInfo;
	}

	public void setIndexInfo(List<FieldInfo> indexInfo) {
		this.indexInfo = indexInfo;
	}

}
