// Stand-in for the bee engine's row: the row's values by field name, with its table and key.
package bee.cloud.engine.db.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;

public class CBase extends LinkedHashMap<String, Object> {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private String table;
	private String pk;

	/** 行所属的表及其主键字段 */
	public CBase define(String table, String pk) {
		this.table = table;
		this.pk = pk;
		return this;
	}

	public Object getPK() {
		return pk == null ? null : get(pk);
	}

	/** 行数据，另带 @define：{table, pk} */
	public JsonNode toJson() {
		ObjectNode json = MAPPER.valueToTree(this);
		json.putObject("@define").put("table", table).put("pk", pk);
		return json;
	}
}
