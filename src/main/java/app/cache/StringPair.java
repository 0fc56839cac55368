/*
 * Holds two strings; hasFirst reports whether the first is non-null, while the second is never
 * checked.
 */
package app.cache;

public class StringPair {
	private String first;
	private String second;

	public StringPair(String first, String second) {
		this.first=first;
		this.second=second;
	}

	public boolean hasFirst() {
		return  first!=null;
	}

	public String getFirst() {
		return first;
	}

	public String getSecond() {
		return second;
	}
}
