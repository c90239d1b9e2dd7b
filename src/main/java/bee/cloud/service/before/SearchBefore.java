/*
 * Before a query or select on a search=* path, answers the request from the search service. go
 * adds the group to the params and the path to a header, calls EsFeignService.get, then copies
 * data and total into the result and returns true.
 */
package bee.cloud.service.before;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Before;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.util.Result;
import bee.cloud.service.feign.EsFeignService;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 查询ES
 */
@Service
@BWork(
	path="search=*",
	func = {QEnum.Func.QUERY,QEnum.Func.SELECT}
)
public class SearchBefore implements Before {

	@Autowired
	private EsFeignService service;

	@Override
	public boolean go(Result result, RequestParam params) {
		params.put("group",result.getOperator().getAttrValue());
		Result r;
		try {
			Tool.Log.info("提交ES业务！");
			//-----------------------------------
			params.header.put("uri", result.getOperator().getPath());
			r = this.service.get(params);
			result.put("data", r.get("data"));
			result.put("total", r.get("total"));
			return true;
		} catch (Exception e) {
			// Any failure in the call or the copy becomes BeeException 200006.
			throw new BeeException(200006);
		}
	}
}
