// Stand-in for the bee framework's batch of messages.
package bee.cloud.ri.mq;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DataBodys {
	private String groupId;
	private String topic;
	private String tag;
	private List<byte[]> bodys = new ArrayList<>();

	public void addBody(byte[] body) {
		bodys.add(body);
	}
}
