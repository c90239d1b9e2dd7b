// Stand-in for the bee framework's data engine entry: queries run over the in-memory tables of the APIs in QApi.
package bee.cloud.core.db;

import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;

import java.util.List;

public class DBE {

	/** 按参数中的 pageno、pagesize 查询一页数据 */
	public static List<?> queryBeans(Param param, boolean page) {
		return new Sql().query(param.toVSql());
	}

	public static class Param {
		private final String path;
		private final RequestParam rparam;

		public Param(String path, QEnum.Func func, RequestParam rparam) {
			this.path = path;
			this.rparam = rparam;
		}

		public VSql toVSql() {
			QApi.HApi api = getAPI();
			return new VSql(api.getTable(), rparam, api.toMap());
		}

		public QApi.HApi getAPI() {
			return QApi.getApi(path);
		}
	}
}
