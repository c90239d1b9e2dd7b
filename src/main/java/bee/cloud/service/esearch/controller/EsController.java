package bee.cloud.service.esearch.controller;

import bee.cloud.core.db.RequestParam;
import bee.cloud.service.esearch.container.RequestParameter;
import bee.cloud.service.esearch.service.IRequestParsing;
import bee.cloud.service.esearch.util.JsonResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
  * @Description: Es控制器
  */
@Controller
public class EsController {

	@Autowired
	private IRequestParsing requestParsing;

	/**
	  * @Description: 获取
	  * @param index 索引
	  * @param params 请求参数
	  * @return 结果
	  */
	public Object get(String index, RequestParam params) {
		try {
			RequestParameter requestParameter = new RequestParameter();
			requestParameter.setIndex(index);
			List<Map<String, Object>> queryDataList = requestParsing.matchingAttribute(params, requestParameter);
			return structureResult(queryDataList);
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 设置JsonResult结果格式
	  * @param tmpList 查询结果
	  * @return  统一结果格式对象
	  */
	private JsonResult structureResult(List<Map<String, Object>> tmpList) {
		Map<String, Object> tmpMap = tmpList.get(0);
		tmpList.remove(0);
		JsonResult result = JsonResult.success(tmpList);
		Object total = tmpMap.get("total");
		if (total != null) {
			result.setTotal((Long) total);
		}
		return result;
	}

	/**
	  * @Description: 添加
	  * @param index 索引
	  * @param primaryKeyField 主键字段
	  * @param obj 对象
	  * @param group 组织
	  * @param config
	  * @return 结果
	  */
	public Object save(String index, String primaryKeyField, Map<String, Object> obj, String group, List config) {
		try {
			List<Map<String, Object>> objList = new ArrayList<Map<String, Object>>();
			if (obj != null) {
				objList.add(obj);
			}
			return save(index, primaryKeyField, objList, group, config);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 批量添加
	  * @param index 索引
	  * @param primaryKeyField 主键字段
	  * @param objList 需要添加的数据
	  * @param group 组织
	  * @param config
	  * @return 执行结果
	  */
	public Object save(String index, String primaryKeyField, List<Map<String, Object>> objList, String group, List config) {
		try {
			initiateTransfer(index, primaryKeyField, objList, "POST", group, config);
			return JsonResult.success();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 删除
	  * @param index 索引
	  * @param id 主键
	  * @param group 组织
	  * @return 执行结果
	  */
	public Object delete(String index, String id, String group) {
		try {
			List<String> idList = new ArrayList<>();
			idList.add(id);
			return delete(index, idList, group);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 批量删除ES中的数据
	  * @param index 索引
	  * @param idList ID对象集合
	  * @param group 组织
	  * @return 执行结果
	  */
	public Object delete(String index, List<String> idList, String group) {
		try {
			RequestParameter requestParameter = new RequestParameter();
			requestParameter.setIndex(index);
			requestParameter.setEsGroup(group);
			requestParameter.setDeleteIdList(idList);
			requestParameter.setRequestType("DELETE");
			requestParsing.executeParsing(requestParameter);
			return JsonResult.success();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 更新
	  * @param index 索引
	  * @param primaryKeyField 主键字段
	  * @param obj 对象
	  * @param group 组织
	  * @return 结果
	  */
	public Object update(String index, String primaryKeyField, Map<String, Object> obj, String group) {
		try {
			List<Map<String, Object>> objList = new ArrayList<Map<String, Object>>();
			objList.add(obj);
			return update(index, primaryKeyField, objList, group);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 批量更新
	  * @param index 索引
	  * @param primaryKeyField 主键字段
	  * @param objList 需要更新的数据
	  * @param group 组织
	  * @return 执行结果
	  */
	public Object update(String index, String primaryKeyField, List<Map<String, Object>> objList, String group) {
		try {
			initiateTransfer(index, primaryKeyField, objList, "PUT", group, null);
			return JsonResult.success();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() == null || "".equals(e.getMessage()) ? JsonResult.defaultError()
					: JsonResult.error(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage(), null);
		}
	}

	/**
	  * @Description: 封装请求参数并调度请求转换执行方法
	  * @param index 索引
	  * @param primaryKeyField 主键字段
	  * @param data 需要执行的数据
	  * @param requestType 请求方式
	  * @param group 组织
	  * @throws IOException
	  */
	private void initiateTransfer(String index, String primaryKeyField, List<Map<String, Object>> data, String requestType,
			String group, List config) throws IOException {
		RequestParameter requestParameter = new RequestParameter();
		requestParameter.setIndex(index);
		requestParameter.setPrimaryKey(primaryKeyField);
		requestParameter.setData(data);
		requestParameter.setRequestType(requestType);
		requestParameter.setEsGroup(group);
		requestParameter.setConfigList(config);
		requestParsing.executeParsing(requestParameter);
	}
}
