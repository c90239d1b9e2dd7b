// Stand-in for the bee framework's hook run before an API's statement.
package bee.cloud.core.db.work;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.util.Result;

public interface Before {
	boolean go(Result result, RequestParam params);
}
