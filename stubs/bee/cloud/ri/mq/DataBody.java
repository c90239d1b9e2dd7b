// Stand-in for the bee framework's message.
package bee.cloud.ri.mq;

import lombok.Data;

@Data
public class DataBody {
	private String groupId;
	private String topic;
	private String tag;
	private byte[] body;
}
