/*
 * A serializable reply of code, message, data and total, built through static factories. success
 * uses HTTP 200 with "success", defaultError uses HTTP 500 with "error", and error takes any three
 * values. No factory fills total; only its setter does.
 */
package bee.cloud.service.esearch.util;

import java.io.Serializable;

import org.apache.http.HttpStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: 统一结果格式
 */
@Data
@NoArgsConstructor
public class JsonResult implements Serializable {
	private int code;
	private String message;
	private Object data;
	private Long total;

	/**
	 * Private, so outside code gets instances from the factories or from the no-argument
	 * constructor and setters.
	 */
	private JsonResult(int code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	/**
	 * Gives code 200, message "success" and null data.
	 */
	public static JsonResult success() {
		return success(null);
	}

	public static JsonResult success(Object data) {
		return new JsonResult(HttpStatus.SC_OK, "success", data);
	}

	public static JsonResult error(int code, String message, Object data) {
		return new JsonResult(code, message, data);
	}

	public static JsonResult defaultError() {
		return error(HttpStatus.SC_INTERNAL_SERVER_ERROR, "error", null);
	}
}
