/*
 * Bean for rows of table s_organ; Lombok generates the accessors, and equals and hashCode ignore
 * fields inherited from Table.
 */
package bee.cloud.service.after;

import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@TableName(name="s_organ",datasource="")
@Data
@EqualsAndHashCode(callSuper=false)
public class TestOrgan extends Table{
	private String organid;
	private String organName;
	private String organCode;
	private Integer organType;
	private Integer status;
}
