/*
 * Registers the injected BeeFilter for every URL under the name beeFilter.
 */
package bee.cloud.service.filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeeFilterConfig {

  @Autowired
  private BeeFilter beeFilter;

  @Bean
  public FilterRegistrationBean<BeeFilter> myFilterRegistration() {
    FilterRegistrationBean<BeeFilter> registrationBean = new FilterRegistrationBean<>();
    registrationBean.setFilter(beeFilter);
    registrationBean.addUrlPatterns("/*");

    registrationBean.setName("beeFilter");
    // The lowest possible order value places this filter ahead of filters with any higher order.
    registrationBean.setOrder(Integer.MIN_VALUE);
    return registrationBean;
  }
}
