package bee.cloud.service;

import bee.cloud.core.db.BusinessManage;
import bee.cloud.service.filter.BeeFilter;
import bee.cloud.service.work.Respond;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * The program on port 18080 with ES, behind BeeFilter's licence check: BeeFilter is not registered,
 * and each request's BusinessManage is set up as BeeFilter does.
 */
@SpringBootTest(classes = BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@Import(ServiceTest.BehindFilter.class)
public abstract class ServiceTest {
	static {
		EsTestServer.start();
	}

	@TestConfiguration
	static class BehindFilter {
		@Bean
		static BeanPostProcessor beeFilterOff() {
			return new BeanPostProcessor() {
				@Override
				public Object postProcessAfterInitialization(Object bean, String name) {
					if (bean instanceof FilterRegistrationBean && ((FilterRegistrationBean<?>) bean).getFilter() instanceof BeeFilter) {
						((FilterRegistrationBean<?>) bean).setEnabled(false);
					}
					return bean;
				}
			};
		}

		@Bean
		FilterRegistrationBean<Filter> businessManage() {
			return new FilterRegistrationBean<>((request, response, chain) -> {
				BusinessManage.inst().setResponse(new Respond((HttpServletResponse) response, (HttpServletRequest) request));
				try {
					chain.doFilter(request, response);
				} finally {
					BusinessManage.inst().clear();
				}
			});
		}
	}
}
