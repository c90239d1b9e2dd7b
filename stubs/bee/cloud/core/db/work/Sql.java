// Stand-in for the bee framework's SQL executor: it filters the rows of an in-memory table.
package bee.cloud.core.db.work;

import bee.cloud.core.db.DBE;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.util.Result;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.List;

public class Sql {

	/**
	 * 参数中与表字段同名的值为条件（逗号分隔的值任一相等即可），按 pageno、pagesize(默认20) 分页
	 */
	public List<CBase> query(VSql vsql) {
		List<CBase> list = new ArrayList<>();
		for (Table row : vsql.table.rows) {
			boolean match = true;
			for (String field : vsql.table.getFields().keySet()) {
				if (vsql.rparam.has(field) && !Format.strToSet(vsql.rparam.asText(field)).contains(String.valueOf(row.get(field)))) {
					match = false;
				}
			}
			if (match) {
				list.add(row);
			}
		}
		int size = vsql.rparam.asInt("pagesize", 20);
		int from = Math.min((vsql.rparam.asInt("pageno", 1) - 1) * size, list.size());
		return new ArrayList<>(list.subList(from, Math.min(from + size, list.size())));
	}

	/** 查询结果放入 result 的 data */
	public void execute(DBE.Param param, Result result) {
		result.put("data", query(param.toVSql()));
	}
}
