/*
 * Immutable pair of strings that can be written as "first,second" and read back. Equality and hash
 * use both values, and either value may be null.
 */
package com.xiaomi.accountsdk.account.credential;

import android.text.TextUtils;

public final class UserIdentity {

	public final String first;
	public final String second;

	private UserIdentity(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public static UserIdentity of(String first, String second) {
		return new UserIdentity(first, second);
	}

	/**
	 * Returns null for null or empty text, and also unless the split gives exactly two non-empty
	 * parts. For example, "a,b" gives (a, b), while "a,b,c", ",b" and "a," all give null; the last
	 * does because split drops trailing empty strings.
	 */
	public static UserIdentity parse(String text) {
		if(TextUtils.isEmpty(text)) {
			return null;
		}
		String[] parts = text.split(",");
		if (parts.length == 2
				&& !TextUtils.isEmpty(parts[0])
				&& !TextUtils.isEmpty(parts[1])) {
			return new UserIdentity(parts[0], parts[1]);
		}
		return null;
	}

	/**
	 * A null value prints as "null", and a value that contains a comma will not parse back into
	 * the same pair.
	 */
	public String serialize() {
		return first + "," + second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserIdentity that = (UserIdentity) o;

		if (first != null ? !first.equals(that.first) : that.first != null) return false;
		if (second != null ? !second.equals(that.second) : that.second != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = first != null ? first.hashCode() : 0;
		result = 31 * result + (second != null ? second.hashCode() : 0);
		return result;
	}
}
