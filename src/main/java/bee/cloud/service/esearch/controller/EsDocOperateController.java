/*
 * Exposes two JSON endpoints that turn generic engine requests into search-index operations
 * through EsController. /es/doc/dml reads the request type and routes deletes, updates and
 * inserts. /es/doc/dql runs a query and returns either a list or a single document. Both endpoints
 * derive the index name from the URI with replaceStr.
 */
package bee.cloud.service.esearch.controller;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.util.Result;
import bee.cloud.service.esearch.util.Constant;
import bee.cloud.service.esearch.util.JsonResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Descrption: es操作控制器
 */
@RestController
@ControllerAdvice
public class EsDocOperateController {
	
	@Autowired
	private EsController esController;
	
	/**
	 * @Description: 写入/修改/删除
	 * @param response 响应对象
	 * @param result 请求参数
	 */
	@PostMapping(value = "/es/doc/dml", produces = "application/json")
	public void DML(HttpServletResponse response, @RequestBody Result result) {
		// If the value is anything else or missing, nothing happens. The method writes no body and
		// drops the JsonResult that EsController returns, including any error.
		QEnum.Func func = (QEnum.Func) result.get(Constant.RESULT_PARAMETER_REQUEST_TYPE);
		if(QEnum.Func.DELETE.equals(func)) {
			delete(result);
		} else if(QEnum.Func.UPDATE.equals(func)) {
			update(result);
		}else if(QEnum.Func.INSERT.equals(func)) {
			insert(result);
		}
	}

	/**
	 * @Description: 数据查询
	 * @param response 响应对象
	 * @param data 请求参数
	 * @return 查询的数据集合
	 */
	@PostMapping(value = "/es/doc/dql", produces = "application/json")
	public Result DQL(HttpServletResponse response, @RequestBody RequestParam data) {
		//获取需要查询的索引
		String path = replaceStr(data.getUri());
		String method = data.getMethod();
		// EsController.get reads the total from the first list element and removes that element,
		// so the data here holds only documents.
		JsonResult jsonResult = (JsonResult) esController.get(path, data);
		// A list query is recognised from the raw URI, before replaceStr strips "'s", and only for
		// GET. For example, "user's" with GET returns all rows, while "user's" with POST, or plain
		// "user", returns only the first row or null.
		Result result = new Result();
		// 以's结尾的GET请求返回列表，否则返回单条数据
		if(data.getUri().endsWith("'s") && ("GET").equals(method)) {
			result.put("data", jsonResult.getData());
		}else {
			List list = (List) jsonResult.getData();
			result.put("data", list.isEmpty() ? null : list.get(0));
		}
		result.put("total", jsonResult.getTotal());
		return result;
	}
	
	/**
	  * @Description: 添加组装
	  * @param result 参数
	  */
	private void insert(Result result) {
		String path = replaceStr((String) result.get(Constant.RESULT_PARAMETER_URI));
		String group = (String) result.get(Constant.RESULT_PARAMETER_GROUP);
		List config = (List) result.get(Constant.RESULT_PARAMETER_CONFIG);
		String pkname = (String) result.get(Constant.RESULT_PARAMETER_PKNAME);
		List<Map<String,Object>> insertList = insertOrUpdate(result);
		esController.save(path, pkname, insertList, group, config);
	}
	
	/**
	  * @Description: 删除组装
	  * @param result 参数
	  */
	private void delete(Result result) {
		String path = replaceStr((String) result.get(Constant.RESULT_PARAMETER_URI));
		String group = (String) result.get(Constant.RESULT_PARAMETER_GROUP);
		List<String> idList = new ArrayList<>();
		// DELETE requests carry the ids as a Set of strings, which are copied into a list in the
		// set's iteration order.
		Set<String> deleteList = (Set<String>) result.get(Constant.RESULT_PARAMETER_DATA);
		Iterator<String> iterator = deleteList.iterator();
		while(iterator.hasNext()) {
			idList.add(iterator.next());
		}
		esController.delete(path, idList, group);
	}
	
	/**
	  * @Description: 更新组装
	  * @param result 参数
	  */
	private void update(Result result) {
		String path = replaceStr((String) result.get(Constant.RESULT_PARAMETER_URI));
		String pkname = (String) result.get(Constant.RESULT_PARAMETER_PKNAME);
		String group = (String) result.get(Constant.RESULT_PARAMETER_GROUP);
		List<Map<String,Object>> insertList = insertOrUpdate(result);
		// Unlike insert, update passes no config list, because EsController.update takes none.
		esController.update(path, pkname, insertList, group);
	}
	
	/**
	  * @Description: 将表数据转换为Map集合
	  * @param result 参数
	  * @return 结果
	  */
	private List<Map<String,Object>> insertOrUpdate(Result result){
		// Each Table becomes one map from field name to value. The list keeps the table order and
		// is empty when there are no tables.
		List<Map<String,Object>> insertList = new ArrayList<>();
		List<Table> data = result.getTables(Constant.RESULT_PARAMETER_DATA);
		for(Table table:data) {
			Map<String,Object> map = new HashMap<>();
			Set<String> fields = table.getFields();
			for(String str:fields) {
				Object object = table.get(str);
				map.put(str, object);
			}
			insertList.add(map);
		}
		return insertList;
	}
	
	/**
	 * Dots and both kinds of slash become underscores, and every "'s" is removed; for example,
	 * "shop/order's" becomes "shop_order".
	 */
	private String replaceStr(String path) {
		return path.replace(".", "_").replace("/", "_").replace("\\", "_").replace("'s", "");
	}
}
