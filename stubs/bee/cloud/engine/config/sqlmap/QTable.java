// Stand-in for the bee engine's table definition; it also holds the table's rows in memory.
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.db.core.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QTable {
	public String name;
	public String uri;
	public QField pk;
	private final Map<String, QField> fields = new LinkedHashMap<>();
	/** 表中的数据行 */
	public final List<Table> rows = new ArrayList<>();

	public QTable(String name, String pk, QField... fields) {
		this.name = name;
		this.uri = name;
		for (QField field : fields) {
			this.fields.put(field.name, field);
		}
		this.pk = this.fields.get(pk);
	}

	public Map<String, QField> getFields() {
		return fields;
	}

	public QField getField(String name) {
		return fields.get(name);
	}

	/** 新增一行 */
	public Table insert(Map<String, Object> values) {
		Table row = new Table();
		row.putAll(values);
		row.define(name, pk.name);
		rows.add(row);
		return row;
	}

	public VSql build(QEnum.Func func, RequestParam rparam) {
		return new VSql(this, rparam, new HashMap<>());
	}

	public static class QField {
		public String name;
		public String title;
		public String dic;
		public QEnum.QType type;

		public QField(String name, QEnum.QType type, String title) {
			this.name = name;
			this.type = type;
			this.title = title;
		}
	}
}
