package io.miviVia.json;

/**
 * Thrown when JSON text can't be parsed or a value is missing or of another type. Unchecked, as in org.json.
 */
public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	static <T> T wrap(java.util.function.Supplier<T> supplier) {
		try {
			return supplier.get();
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}
}
