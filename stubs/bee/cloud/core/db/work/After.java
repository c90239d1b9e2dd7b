// Stand-in for the bee framework's hook run after an API's statement.
package bee.cloud.core.db.work;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.util.Result;

public interface After {
	boolean go(Result result, RequestParam params);
}
