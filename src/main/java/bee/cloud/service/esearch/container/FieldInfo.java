/*
 * Describes one index field by name, type, analyzer and format, with accessors, equals and
 * hashCode generated by Lombok.
 */
package bee.cloud.service.esearch.container;

import lombok.Data;

/**
 * @Description: 索引字段信息
 */
@Data
public class FieldInfo {
	private String fieldName;
	private String fieldType;
	private String analyzer;
	private String format;
}
