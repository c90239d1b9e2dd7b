/*
 * Boots the Spring Boot service over the bee packages, picking up components, Feign clients and
 * servlet components there. It adds the busy check and then the handler interceptor to Spring MVC.
 * When the context reports ready, each concrete Binit class under bee is built and run once, and
 * the started flag in Bee is set only after all of them return.
 */
package bee.cloud.service;

import bee.cloud.core.Bee;
import bee.cloud.service.filter.BeeBusyAdapter;
import bee.cloud.service.filter.BeeHandlerInterceptorAdapter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.event.EventListener;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 服务启动
 */
@SpringBootApplication(scanBasePackages = "bee")
@EnableFeignClients(basePackages = "bee")
@ServletComponentScan(basePackages = "bee")
public class BeeApplication implements WebMvcConfigurer {

	@Autowired
	private BeeBusyAdapter beeBusyAdapter;

	@Autowired
	private BeeHandlerInterceptorAdapter beeHandlerInterceptorAdapter;

	public static void main(String[] args) {
		SpringApplication.run(BeeApplication.class, args);
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Interceptors run their pre-handle step in registration order, so the busy check runs
		// before the handler interceptor.
		registry.addInterceptor(beeBusyAdapter);
		registry.addInterceptor(beeHandlerInterceptorAdapter);
	}

	/**
	 * 容器启动后执行每个结点启动任务一次，然后标记系统已启动
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void started() throws ReflectiveOperationException {
		// Passing false turns off the default annotation filters, so only the Binit type filter
		// selects classes; the scanner still skips interfaces and abstract classes, Binit itself
		// among them.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AssignableTypeFilter(Binit.class));
		// Each task is a fresh reflective instance, not a Spring bean, so no injection reaches it;
		// a class without a usable no-argument constructor, or a go that throws, ends the event
		// before the flag is set.
		for (BeanDefinition bd : scanner.findCandidateComponents("bee")) {
			((Binit) Class.forName(bd.getBeanClassName()).getDeclaredConstructor().newInstance()).go();
		}
		Bee.setStarted(true);
	}

	/**
	 * 结点启动任务
	 */
	public interface Binit {
		void go();
	}
}
