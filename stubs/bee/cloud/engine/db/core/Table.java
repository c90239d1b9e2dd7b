// Stand-in for the bee engine's table row.
package bee.cloud.engine.db.core;

import java.util.Set;

public class Table extends CBase {
	public Set<String> getFields() {
		return keySet();
	}
}
