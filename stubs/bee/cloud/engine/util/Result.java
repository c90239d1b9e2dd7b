// Stand-in for the bee engine's result. It travels as JSON (through Feign): "@types" keeps the
// keys whose values are a QEnum.Func or a Set, so they come back as such; rows come back as tables.
package bee.cloud.engine.util;

import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.SqlMap;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Table;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@JsonSerialize(using = Result.Writer.class)
@JsonDeserialize(using = Result.Reader.class)
public class Result extends HashMap<String, Object> {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private SqlMap.Operator operator;

	public Result() {
	}

	public Result(SqlMap.Operator operator) {
		this.operator = operator;
	}

	public SqlMap.Operator getOperator() {
		return operator;
	}

	/** data 中的数据行 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<CBase> getTables() {
		return (List) getTables("data");
	}

	public List<Table> getTables(String key) {
		return getTables(key, Table.class);
	}

	/**
	 * @param key 为null时取该类 @TableName 的表名
	 */
	public <T extends CBase> List<T> getTables(String key, Class<T> type) {
		Object rows = get(key == null ? type.getAnnotation(TableName.class).name() : key);
		if (rows == null) {
			return null;
		}
		List<T> list = new ArrayList<>();
		for (Object row : (Collection<?>) rows) {
			list.add(type.isInstance(row) ? type.cast(row) : toBean((Map<?, ?>) row, type));
		}
		return list;
	}

	/** 第一个该类型的值 */
	public <T> T getBean(Class<T> type) {
		for (Object value : values()) {
			if (type.isInstance(value)) {
				return type.cast(value);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends CBase> T toBean(Map<?, ?> row, Class<T> type) {
		try {
			T bean = type.getDeclaredConstructor().newInstance();
			bean.putAll((Map<String, Object>) row);
			for (Class<?> c = type; c != Table.class && c != CBase.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (row.containsKey(field.getName())) {
						field.setAccessible(true);
						field.set(bean, MAPPER.convertValue(row.get(field.getName()), field.getType()));
					}
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Writer extends JsonSerializer<Result> {
		@Override
		public void serialize(Result result, JsonGenerator gen, SerializerProvider provider) throws IOException {
			Map<String, Object> map = new LinkedHashMap<>(result);
			Map<String, String> types = new HashMap<>();
			result.forEach((k, v) -> {
				if (v instanceof QEnum.Func) {
					types.put(k, "func");
				} else if (v instanceof java.util.Set) {
					types.put(k, "set");
				}
			});
			map.put("@types", types);
			provider.defaultSerializeValue(map, gen);
		}
	}

	public static class Reader extends JsonDeserializer<Result> {
		@Override
		@SuppressWarnings("unchecked")
		public Result deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			Result result = new Result();
			result.putAll(parser.readValueAs(LinkedHashMap.class));
			Map<String, String> types = (Map<String, String>) result.remove("@types");
			if (types != null) {
				types.forEach((k, t) -> result.put(k, "func".equals(t) ? QEnum.Func.valueOf((String) result.get(k))
						: new LinkedHashSet<>((Collection<?>) result.get(k))));
			}
			return result;
		}
	}
}
