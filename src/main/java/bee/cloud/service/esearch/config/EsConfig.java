/*
 * Builds one Elasticsearch high-level REST client for each configured connection entry that has an
 * endpoint. For each entry it parses the host and port, sets fixed timeouts, adds basic
 * authentication when a username is given and sizes the I/O threads to the CPU count. The injected
 * EsGroupProperties must be populated before restHighLevelClient is called.
 */
package bee.cloud.service.esearch.config;

import bee.cloud.service.esearch.properties.EsConnectProperties;
import bee.cloud.service.esearch.properties.EsGroupProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EsConfig {

	@Autowired
	private EsGroupProperties esGroupProperties;

	/**
	 * Each call builds new clients, and each client holds connections and threads. The caller
	 * therefore owns the returned list and must close the clients it no longer uses.
	 */
	public List<RestHighLevelClient> restHighLevelClient() {
		List<EsConnectProperties> list = esGroupProperties.getNipplat();
		List<RestHighLevelClient> arrayList = new ArrayList<>();
		for (final EsConnectProperties esConnectProperties : list) {
			String endpoints = esConnectProperties.getEndpoints();
			// Entries without endpoints are skipped, so list positions can differ from
			// configuration positions. With three entries where the second has no endpoint, the
			// result holds two clients.
			if(endpoints !=  null) {
				// Endpoints is read as one host:port pair over plain HTTP; for example,
				// "es-node:9200" gives host es-node and port 9200. A value without a colon throws
				// ArrayIndexOutOfBoundsException, and a non-numeric port throws
				// NumberFormatException.
				RestClientBuilder builder = RestClient
						.builder(new HttpHost(endpoints.split(":")[0], Integer.parseInt(endpoints.split(":")[1]),"http"))
						.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
							@Override
							public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
								return requestConfigBuilder.setConnectTimeout(5000).setSocketTimeout(60000);
							}
						})
						.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
							@Override
							public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
								// Credentials are set only for a non-empty username, and
								// AuthScope.ANY offers them to any host and realm.
								if (esConnectProperties.getUsername() != null && !esConnectProperties.getUsername().equals("")) {
									CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
									credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(esConnectProperties.getUsername(), esConnectProperties.getPassword()));// es账号密码
									httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
								}
								httpClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(Runtime.getRuntime().availableProcessors()).build());
								return httpClientBuilder;
							}
						});
				RestHighLevelClient client = new RestHighLevelClient(builder);
				arrayList.add(client);
			}
		}
		return arrayList;
	}
}
