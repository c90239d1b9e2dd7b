// Stand-in for the bee framework's message queue: an in-memory queue. No bean of it exists unless one is configured.
package bee.cloud.ri.mq;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BeeMQ {
	private final Queue<Object> queue = new ConcurrentLinkedQueue<>();

	public void send(DataBody body) {
		queue.add(body);
	}

	public void send(DataBodys bodys) {
		queue.add(bodys);
	}

	/** 取出最早的消息，没有则为null */
	public Object poll() {
		return queue.poll();
	}
}
