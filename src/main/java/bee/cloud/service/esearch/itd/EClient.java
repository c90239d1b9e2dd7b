/*
 * Hands out a shared, lazily built list of Elasticsearch clients, picking one by the number after
 * the colon in a group string. The list comes from EsConfig and is built again whenever the
 * requested position is beyond its current size, so one volatile field is shared by all callers.
 */
package bee.cloud.service.esearch.itd;

import bee.cloud.service.esearch.config.EsConfig;
import bee.tool.Tool;

import java.util.List;

import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ES客户端<br>
 */
@Service
public class EClient {

	/**
	 * Read without a lock and replaced as a whole under the lock in getClient, so readers see
	 * either the old list or the new one.
	 */
	private volatile List<RestHighLevelClient> clientList = null;
	
	@Autowired
	private EsConfig esConfig;

	/**
	 * 获取指定分组的ES客户端<br>
	 * @param group dfthost:0 <分组:连接索引>
	 * @return
	 */
	public RestHighLevelClient getClient(String group) {
		if (Tool.Format.isEmpty(group)) {
			throw new RuntimeException("es分组为空【group】");
		}
		
		// Only the text before the first ";" counts, and of that only the part after the first ":"
		// is used: "dfthost:1;x" gives "dfthost:1" and then position 1.
		String groupStr = group;
		if (group.contains(";")) {
			String[] str = group.split(";");
			groupStr = str[0];
		}
		
		String[] split = groupStr.split(":");
		//连接索引
		Integer value = Integer.valueOf(split[1]);
		
		// Double-checked locking: the size test is repeated inside the lock so that concurrent
		// callers asking for a missing position rebuild the list once.
		if(clientList == null || clientList.size() <= value) {
			synchronized (RestHighLevelClient.class) {
				if(clientList == null || clientList.size() <= value) {
					clientList = esConfig.restHighLevelClient();
				}
			}
		}
		
		if(clientList == null) {
			throw new RuntimeException("es客户端创建连接失败");
		}
		if(clientList.size() <= value) {
			throw new RuntimeException("创建的es客户端中没有指定索引下的客户端");
		}

		return clientList.get(value);
	}
}
