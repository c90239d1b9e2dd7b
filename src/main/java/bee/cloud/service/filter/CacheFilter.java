/*
 * Admits /@cache/ requests only when the developer cookie resolves to a user whose role has bit 8
 * set, and throws otherwise before the rest of the chain runs.
 */
package bee.cloud.service.filter;

import bee.cloud.core.Bee;
import bee.cloud.core.DevUser;
import bee.cloud.core.db.RequestParam;
import bee.tool.err.BeeException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;

import org.springframework.core.annotation.Order;

@Order(10)// 加上@Order注解可以设置顺序
@WebFilter(urlPatterns = {"/@cache/*"})
public class CacheFilter implements Filter {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    RequestParam param = Bee.getRequestParam();
    String developer = param.getCookie("developer");
    DevUser du = DevUser.from(developer);
    // When the cookie yields no user, the request fails with code 801.
    if(du == null) {
      throw new BeeException("非法访问！").setCode(801);
    }
    // Bit test on the role: role 12 (8+4) passes, while role 7 fails with code 808.
    if ((du.getRole() & 8) == 0) {
      throw new BeeException("你没有权限执行此操作！").setCode(808);
    }

    chain.doFilter(request, response);
  }
}
