/*
 * Implements the Search interface for callers that work by entity class or index name, and keeps
 * the RestHighLevelClient passed to its constructor. As written, each boolean method (the index
 * check, the writes and the deletes) returns false, and each load or query returns null, whatever
 * the arguments are.
 */
package bee.cloud.service.esearch;

import bee.cloud.core.db.RequestParam;
import bee.cloud.search.Search;

import java.util.List;
import java.util.Set;

import org.elasticsearch.client.RestHighLevelClient;

/**
 * ElasticSearch服务接口实现
 */
public class ESearchWork implements Search {

	/**
	 * This class does not create or close this client; whoever builds the client owns it.
	 */
	private RestHighLevelClient client;

	public ESearchWork(RestHighLevelClient client) {
		this.client = client;
	}

	@Override
	public boolean hasIndex(String index) {
		return false;
	}

	@Override
	public <T> boolean write(T t) {
		return false;
	}

	@Override
	public <T> boolean write(List<T> t) {
		return false;
	}

	@Override
	public <T> boolean write(Set<Object> ids, Class<T> clazz) {
		return false;
	}

	@Override
	public <T> boolean delete(Object id, Class<T> clazz) {
		return false;
	}

	@Override
	public <T> boolean delete(Set<Object> ids, Class<T> clazz) {
		return false;
	}

	@Override
	public boolean delete(Object id, String index) {
		return false;
	}

	@Override
	public boolean delete(Set<Object> ids, String index) {
		return false;
	}

	@Override
	public <T> T load(Object id, Class<T> clazz) {
		return null;
	}

	@Override
	public <T> T load(Object id, String index) {
		return null;
	}

	@Override
	public <T> List<T> load(Set<Object> ids, Class<T> clazz) {
		return null;
	}

	@Override
	public <T> List<T> load(Set<Object> ids, String index) {
		return null;
	}

	@Override
	public <T> List<T> query(RequestParam rp, Class<T> clazz) {
		return null;
	}

	@Override
	public <T> List<T> query(RequestParam rp, String index) {
		return null;
	}
}
