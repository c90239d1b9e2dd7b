// Stand-in for the bee framework's Spring context holder: only the members this module calls.
package bee.tool.ooc;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文，供非托管代码取 Bean。
 */
@Component
public class Bean implements ApplicationContextAware {

	public static Bean bean;

	private ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.context = context;
		bean = this;
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}
}
