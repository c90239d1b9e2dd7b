/*
 * Seeds an index with documents from an engine request. save copies the request's URI, group,
 * property list, primary-key name and rows into an InitData. saveObj creates the index when
 * IEsService reports it missing, bulk-writes the documents and turns the bulk response into a
 * JsonResult.
 */
package bee.cloud.service.esearch.controller;

import bee.cloud.engine.util.Result;
import bee.cloud.service.esearch.container.InitData;
import bee.cloud.service.esearch.service.IEsInitDataService;
import bee.cloud.service.esearch.service.IEsService;
import bee.cloud.service.esearch.util.Constant;
import bee.cloud.service.esearch.util.JsonResult;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Descrption: 初始化数据类
 */
@RestController
@RequestMapping("/es/init")
public class EsInitDataController {

    @Autowired
    private IEsInitDataService esInitDataService;
    
    @Autowired
    private IEsService esService;

    /**
     * @Descrption: 初始化ES数据
     * @param response 响应
     * @param result 请求参数
     */
    @PostMapping(value = "/save", produces = "application/json")
    public Object save(HttpServletResponse response, @RequestBody Result result) {
		// These casts and replaceStr run outside saveObj's try. A missing URI or a value of the
		// wrong type therefore propagates as an exception instead of becoming a JsonResult.
		String path = replaceStr((String) result.get(Constant.RESULT_PARAMETER_URI));
		String group = (String) result.get(Constant.RESULT_PARAMETER_GROUP);
		List config = (List) result.get(Constant.RESULT_PARAMETER_CONFIG);
		String pkname = (String) result.get(Constant.RESULT_PARAMETER_PKNAME);
		List<Map<String, Object>> data = (List<Map<String, Object>>) result.get(Constant.RESULT_PARAMETER_DATA);
		InitData initData = new InitData();
		initData.setIndex(path);
		initData.setEsGroup(group);
		initData.setPrimaryKeyField(pkname);
		initData.setTableProperties(config);
		initData.setDocList(data);
    	return saveObj(initData);
	}
    
	/**
	 * Unlike the document controller, this keeps "'s", so "shop/order's" becomes "shop_order's".
	 */
	private String replaceStr(String path) {
		return path.replace(".", "_").replace("/", "_").replace("\\", "_");
	}

    /**
     * @Descrption: 保存初始化数据
     * @param initData 初始化数据
     * @return 执行结果
     */
    public Object saveObj(InitData initData) {
        try {
            String index = initData.getIndex();
            String esGroup = initData.getEsGroup();
            // A blank index is rejected before any call to the search cluster.
            if (index == null || "".equals(index)) {
                return JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, "索引为空【index】", null);
            }
            // The index is built from tableProperties only when getIndex returns false, and always
            // before the bulk write.
            boolean indexDisposed = esService.getIndex(index, esGroup);
            if (!indexDisposed) {
                esInitDataService.saveIndex(initData);
            }
            String primaryKeyField = initData.getPrimaryKeyField();
            BulkResponse bulkResponse = esInitDataService.save(index, primaryKeyField, initData);
            BulkItemResponse[] items = bulkResponse.getItems();
            // Each failed item is printed to standard output with its id; items without a failure
            // message are skipped.
            for (BulkItemResponse item : items) {
                String id = item.getId();
                String message = item.getFailureMessage();
                if (message != null) {
                    System.out.println(id + " --> " + message);
                }
            }
            // A single failed item makes the whole call return an error that combines all item
            // failures, while the successful items stay written.
            if (bulkResponse.hasFailures()) {
            	String errorMessage = bulkResponse.buildFailureMessage();
                return JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, errorMessage, null);
            }
            return JsonResult.success();
        } catch (IOException | ParseException e) {
            // Only IOException and ParseException become error results; other runtime exceptions
            // propagate to Spring.
            e.printStackTrace();
            return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
                    : JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
        }
    }
}
