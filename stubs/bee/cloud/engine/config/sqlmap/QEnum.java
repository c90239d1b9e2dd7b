// Stand-in for the bee engine's enums.
package bee.cloud.engine.config.sqlmap;

public class QEnum {
	public enum Func {
		QUERY, SELECT, INSERT, UPDATE, DELETE
	}

	public enum QType {
		INTEGER, FLOAT, LONG, DOUBLE, DATE, CHARACTER, BOOLEAN, JSON, TIME, YEAR, QUARTER, MONTH, WEEK, DAY, TIMESTAMP;

		public boolean isNumber() {
			return this == INTEGER || this == FLOAT || this == LONG || this == DOUBLE;
		}
	}
}
