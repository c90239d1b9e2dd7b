// Stand-in for the bee engine's hook annotation: which API paths and functions a Before/After serves.
package bee.cloud.engine.db.annotation;

import bee.cloud.engine.config.sqlmap.QEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BWork {
	String path() default "*";

	QEnum.Func[] func();

	int order() default 0;
}
