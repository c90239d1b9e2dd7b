// Stand-in for the bee framework's licence check. There is no licence server here: it always refuses.
package bee.cloud.core;

import org.springframework.stereotype.Component;

@Component
public class AC {
	public boolean valid() {
		return false;
	}
}
