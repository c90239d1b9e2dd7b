/*
 * Maps the result's table data onto TestOrgan beans and prints them to standard output, always
 * returning false.
 */
package bee.cloud.service.after;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.engine.util.Result;

import java.util.List;

public class TestAfter implements After {

	@Override
	public boolean go(Result result, RequestParam params) {
		List<TestOrgan> organ = result.getTables(null,TestOrgan.class);
		System.out.println(organ.toString());
		return false;
	}

}
