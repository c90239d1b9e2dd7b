/*
 * Declares a remote call that posts the request parameters to /remote/call and returns the run
 * result.
 */
package bee.cloud.service.feign;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.util.Result;

import org.springframework.web.bind.annotation.PostMapping;

public interface FeignService {
	
  /**
   * @return 运行结果
   */
  @PostMapping("/remote/call")
  public Result call(RequestParam param);
}
