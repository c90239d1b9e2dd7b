/*
 * Accepts an index definition over HTTP, asks IEsService to create it and reports the outcome as a
 * JsonResult.
 */
package bee.cloud.service.esearch.controller;

import bee.cloud.service.esearch.container.IndexContainer;
import bee.cloud.service.esearch.service.IEsService;
import bee.cloud.service.esearch.util.JsonResult;

import org.apache.http.HttpStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: ES索引操作类
 */
@RestController
@RequestMapping("/es/index/operation/controller")
public class EsIndexOperationController {
	
	@Autowired
	private IEsService esService;
	
    /**
     * 保存索引
     *
     * @param indexContainer 索引信息
     * @return 执行结果
     */
    @RequestMapping("/save")
    public Object save(@RequestBody IndexContainer indexContainer) {
        try {
        	// saveIndex receives null as its second argument.
        	esService.saveIndex(indexContainer, null);
            return JsonResult.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes an error result with code 500 and the exception's message. If
            // the message is null or empty, the default error is returned instead.
            return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
                    : JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
        }
    }
}
