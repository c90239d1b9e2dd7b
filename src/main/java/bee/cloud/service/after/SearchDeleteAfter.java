/*
 * Runs after a delete on any path matching search=* and forwards the affected ids to the search
 * service. go reads the operator from the result and builds a payload of group, key name, the
 * API's params config, ids, path and function. It posts that payload through EsFeignService.modify
 * without reading anything back from the database.
 */
package bee.cloud.service.after;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.SqlMap;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.util.Result;
import bee.cloud.service.feign.EsFeignService;
import bee.tool.Tool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@BWork(
	path="search=*",
	func = QEnum.Func.DELETE
)
public class SearchDeleteAfter implements After {

	@Autowired
	private EsFeignService service;

	/**
	 * 提交ES任务
	 */
	@Override
	public boolean go(Result result, RequestParam params) {
		SqlMap.Operator oper = result.getOperator();
		// Only the INSERT function takes create_id; every other function, DELETE included, takes
		// the ids from update_id.
		Object ids = QEnum.Func.INSERT.equals(oper.getFunc())?result.get("create_id"):result.get("update_id");
		String path = oper.getPath();
		Result edata = new Result();
		edata.put("group",oper.getAttrValue());
		edata.put("pkname",oper.getQTable().pk.name);
		edata.put("config",QApi.getApi(path).toMapInfo().get("params"));
		edata.put("data",ids);
		edata.put("path",path);
		edata.put("func",oper.getFunc());
		//-----------------------------------
		//提交队列
		this.service.modify(edata);
		Tool.Log.info("提交ES业务！");
		// Returns false in every case once the payload is sent.
		return false;
	}
}
