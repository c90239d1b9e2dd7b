/*
 * Gives callers a Search for a client group by taking the matching client from EClient and
 * wrapping it in ESearchWork.
 */
package bee.cloud.service.esearch.itd;

import bee.cloud.search.Search;
import bee.cloud.search.SearchClient;
import bee.cloud.service.esearch.ESearchWork;

import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ES检索操作类<br>
 */
@Service("public_esclient")
public class ESearchClient implements SearchClient {
	
	@Autowired
	private EClient eclient;
	
	public Search getSearch(String group) {
		RestHighLevelClient client = eclient.getClient(group);
		// EClient throws on failure rather than returning null, so this check covers only a null
		// list element.
		if(client == null) {
			return null;
		}
		return new ESearchWork(client);
	}

}
