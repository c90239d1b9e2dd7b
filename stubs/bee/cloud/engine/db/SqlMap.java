// Stand-in for the bee engine's statement map.
package bee.cloud.engine.db;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;

public class SqlMap {

	/** 一次接口操作：路径、操作类型与请求参数 */
	public static class Operator {
		private final String path;
		private final QEnum.Func func;
		private final RequestParam rparam;
		private final Sql sql = new Sql();

		public Operator(String path, QEnum.Func func, RequestParam rparam) {
			this.path = path;
			this.func = func;
			this.rparam = rparam;
		}

		public QEnum.Func getFunc() {
			return func;
		}

		public String getPath() {
			return path;
		}

		/** 接口的 search 属性：ES分组 */
		public String getAttrValue() {
			return (String) QApi.getApi(path).toMap().get("search");
		}

		public QTable getQTable() {
			return QApi.getApi(path).getTable();
		}

		public Sql getSqlexe() {
			return sql;
		}

		public Sql getSql() {
			return sql;
		}

		public RequestParam getRparam() {
			return rparam;
		}
	}
}
