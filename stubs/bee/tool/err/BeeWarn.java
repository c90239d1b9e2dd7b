// Stand-in for the bee framework's warning exception: only the members this module calls.
package bee.tool.err;

/**
 * 警告级别的业务异常。
 */
public class BeeWarn extends BeeException {

	private static final long serialVersionUID = 1L;

	public BeeWarn(int code) {
		super(code);
	}

	public BeeWarn(String format, Object... args) {
		super(format, args);
	}

	public BeeWarn(Throwable cause) {
		super(cause);
	}

	@Override
	public String getState() {
		return "warn";
	}
}
