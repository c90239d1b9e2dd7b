/*
 * Before-hook for export query paths that resets pageno to 1, so ExportAfter's paging counts up
 * from the first page.
 */
package bee.cloud.service.work;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Before;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.util.Result;

@BWork(func = QEnum.Func.QUERY, path = "*/@export", order = Integer.MAX_VALUE)
public class ExportBefore implements Before {

	@Override
	public boolean go(Result result, RequestParam params) {
		params.put("pageno", 1);

		return false;
	}

}
