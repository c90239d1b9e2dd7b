/*
 * Runs after an update or insert on a search=* path and pushes the written rows to the search
 * service. go picks the written ids, reads those rows back with a QUERY on the same path through
 * the operator's SQL executor, adds the routing metadata and posts the payload through
 * EsFeignService.modify.
 */
package bee.cloud.service.after;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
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
	func = {QEnum.Func.UPDATE,QEnum.Func.INSERT}
)
public class SearchUpdataInsertAfter implements After {

	@Autowired
	private EsFeignService service;

	/**
	 * 提交ES任务
	 */
	@Override
	public boolean go(Result result, RequestParam params) {
		SqlMap.Operator oper = result.getOperator();
		Object ids = QEnum.Func.INSERT.equals(oper.getFunc())?result.get("create_id"):result.get("update_id");
		String path = oper.getPath();
		//根据ID查询新数据
		RequestParam ndata = params.cloneNew();
		// Setting the primary-key column to the written ids limits the read-back to the rows just
		// inserted or updated.
		ndata.put(oper.getQTable().pk.name,ids);
		DBE.Param param = new DBE.Param(path,QEnum.Func.QUERY,ndata);
		Result edata = new Result();
		// The query output fills edata before the metadata keys are added, so the payload carries
		// the fresh rows and no separate data entry is put.
		oper.getSqlexe().execute(param, edata);
		//-----------------------------------
		edata.put("group",oper.getAttrValue());
		edata.put("pkname",oper.getQTable().pk.name);
		// Only the "params" entry of the API info is sent as config, as on the delete path.
		edata.put("config",param.getAPI().toMapInfo().get("params"));
		edata.put("path",path);
		edata.put("func",oper.getFunc());
		//-----------------------------------
		//提交队列
		this.service.modify(edata);
		Tool.Log.info("提交ES业务！");
		return false;
	}
}
