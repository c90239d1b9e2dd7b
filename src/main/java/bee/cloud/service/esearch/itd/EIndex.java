/*
 * Ties one Elasticsearch index, named by the table's uri, to a client. create checks that the
 * entity has a primary key, builds an index request with that key as document id, and makes sure
 * the index exists, creating it if needed. Request failures with IOException are reported as
 * false, not thrown.
 */
package bee.cloud.service.esearch.itd;

import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.io.IOException;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;

public class EIndex {
	private RestHighLevelClient client;
	private QTable qtable;
	/**
	 * Set by create and held on the instance; nothing in this class sends it.
	 */
	private IndexRequest index;

	public EIndex(RestHighLevelClient client, QTable qtable) {
		this.client = client;
		this.qtable = qtable;
	}

	/**
	 * 如果没有索引则创建<br>
	 * @return 是否存在或成功创建
	 */
	public boolean existsAndCreate() {
		// An index reported as absent is created with default settings; an IOException from the
		// create call gives false.
		if (!exists()) {
			CreateIndexRequest create = new CreateIndexRequest(getIndex());
			try {
				client.indices().create(create, RequestOptions.DEFAULT);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否存在索引<br>
	 * @return 
	 */
	public boolean exists() {
		GetIndexRequest request = new GetIndexRequest(getIndex());
		try {
			return client.indices().exists(request, RequestOptions.DEFAULT);
		} catch (IOException e) {
			// An IOException counts as "does not exist", which makes existsAndCreate try to create
			// the index.
			return false;
		}
	}

	public String getIndex() {
		return qtable.uri;
	}

	/**
	 * 创建索引<br>
	 * @param t
	 * @return 是否创建成功
	 */
	public <T extends CBase> boolean create(T t) {
		Object pk = t.getPK();
		// An entity with an empty key is refused before any request is built or any index is
		// checked.
		if(Format.isEmpty(pk)) {
			Tool.Log.warn("{}主键不能为空",qtable.name);
			return false;
		}
		index = new IndexRequest(getIndex()).id(pk.toString());
		if(!existsAndCreate()) {
			Tool.Log.warn("创建索引{}失败！", getIndex());
			return false;
		}
		return true;
	}

}
