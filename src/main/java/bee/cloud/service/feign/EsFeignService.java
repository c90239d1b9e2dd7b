package bee.cloud.service.feign;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.util.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * The service name and base path come from properties, defaulting to "def" and "/".
 */
@FeignClient(value = "${project.service.es.name:def}", path = "${project.service.es.path:/}")
public interface EsFeignService {

	/**
	 * 查询数据
	 * @param params
	 * @return Result
	 */
	@GetMapping( "/es/doc/dql")
	public Result get(RequestParam params);

	/**
	 * 全量创建或更新索引
	 * @param data
	 * @return Result
	 */
	@PostMapping( "/es/init/save")
	public Result batch(Result data);

	/**
	 * 增量创建或更新或删除索引
	 * @param data
	 * @return Result
	 */
	@PostMapping( "/es/doc/dml")
	public Result modify(Result data);
}
