// Stand-in for the bee framework's gateway check; no bean of it exists in this program.
package bee.cloud.core;

import bee.cloud.core.db.RequestParam;

public interface GWS {
	boolean check(RequestParam param);
}
