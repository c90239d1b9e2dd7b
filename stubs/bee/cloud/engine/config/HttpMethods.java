// Stand-in for the bee engine's API listing.
package bee.cloud.engine.config;

import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpMethods {

	/** 该类接口：带有同名（小写）属性的接口 */
	public enum AType {
		SEARCH
	}

	public interface API {
		Map<String, Object> toMap();

		Map<String, Object> toMapInfo();
	}

	public static class Param {
		public boolean pk;
		public QEnum.QType type;

		public Param(boolean pk, QEnum.QType type) {
			this.pk = pk;
			this.type = type;
		}
	}

	/**
	 * @param info 是否带参数信息
	 */
	public static List<Object> getApis(boolean info, AType type) {
		List<Object> list = new ArrayList<>();
		for (QApi.HApi api : QApi.getApis()) {
			if (api.toMap().get(type.name().toLowerCase()) != null) {
				list.add(info ? api.toMapInfo() : api.toMap());
			}
		}
		return list;
	}
}
