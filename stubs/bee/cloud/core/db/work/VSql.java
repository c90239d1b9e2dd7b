// Stand-in for the bee framework's prepared statement: a query over one in-memory table.
package bee.cloud.core.db.work;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QTable;

import java.util.Map;

public class VSql {
	final QTable table;
	final RequestParam rparam;
	private final Map<String, Object> attrs;

	public VSql(QTable table, RequestParam rparam, Map<String, Object> attrs) {
		this.table = table;
		this.rparam = rparam;
		this.attrs = attrs;
	}

	/** 接口的属性，如 search */
	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public String getPK() {
		return table.pk.name;
	}
}
