// Stand-in for the bee framework's business exception: only the members this module calls.
package bee.tool.err;

/**
 * 业务异常：带错误码、可选的 HTTP 状态与附加信息。
 */
public class BeeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;
	private int status;
	private transient Object other;

	public BeeException(int code) {
		super("error " + code);
		this.code = code;
	}

	public BeeException(String format, Object... args) {
		super(args == null || args.length == 0 ? format : String.format(format, args));
	}

	public BeeException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public int getCode() {
		return code;
	}

	public BeeException setCode(int code) {
		this.code = code;
		return this;
	}

	/** 0 表示未设置 */
	public int getStatus() {
		return status;
	}

	public BeeException setStatus(int status) {
		this.status = status;
		return this;
	}

	public String getState() {
		return "error";
	}

	public Object getOther() {
		return other;
	}

	public BeeException setOther(Object other) {
		this.other = other;
		return this;
	}
}
