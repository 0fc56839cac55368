/*
 * Pair of a string key and a string value with no setters; either may be null.
 */
package app.irc;

public class KeyValue {
	private String key, value;

	public KeyValue(String key, String value) {
		super();
		this.key=key;
		this.value=value;
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}
}
