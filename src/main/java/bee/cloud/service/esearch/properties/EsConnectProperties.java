/*
 * Holds the endpoint list, username and password for reaching Elasticsearch, with Lombok
 * accessors.
 */
package bee.cloud.service.esearch.properties;

import lombok.Data;

/**
 * es连接信息
 */
@Data
public class EsConnectProperties {
	/** host:port */
	private String endpoints;
	private String username;
	private String password;
}
