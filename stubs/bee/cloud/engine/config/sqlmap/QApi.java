// Stand-in for the bee engine's API registry: each API has a path, attributes (such as search) and a table.
package bee.cloud.engine.config.sqlmap;

import bee.cloud.engine.config.HttpMethods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QApi {
	private static final Map<String, HApi> apis = new LinkedHashMap<>();

	/** 列表形式的路径（以's结尾）与单条形式是同一个接口 */
	public static HApi getApi(String path) {
		return path == null ? null : apis.get(path.endsWith("'s") ? path.substring(0, path.length() - 2) : path);
	}

	public static HApi add(String path, QTable table, Map<String, String> attrs) {
		HApi api = new HApi(path, table, attrs);
		apis.put(path, api);
		return api;
	}

	public static Collection<HApi> getApis() {
		return apis.values();
	}

	public static class HApi implements HttpMethods.API {
		private final String path;
		private final QTable table;
		private final Map<String, String> attrs;

		public HApi(String path, QTable table, Map<String, String> attrs) {
			this.path = path;
			this.table = table;
			this.attrs = attrs;
		}

		public QTable getTable() {
			return table;
		}

		public HttpMethods.Param getParam(String name) {
			QTable.QField field = table.getField(name);
			return field == null ? null : new HttpMethods.Param(field == table.pk, field.type);
		}

		/** 路径及属性 */
		@Override
		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>(attrs);
			map.put("path", path);
			return map;
		}

		/** 路径、属性及参数 params：[{name, type}] */
		@Override
		public Map<String, Object> toMapInfo() {
			Map<String, Object> map = toMap();
			List<Map<String, Object>> params = new ArrayList<>();
			table.getFields().values().forEach(f -> {
				Map<String, Object> param = new LinkedHashMap<>();
				param.put("name", f.name);
				param.put("type", f.type.name());
				params.add(param);
			});
			map.put("params", params);
			return map;
		}
	}
}
