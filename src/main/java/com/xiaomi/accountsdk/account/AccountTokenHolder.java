/*
 * Declares get and set access to a Credentials object and an expiry value, plus a call that
 * extends the expiry.
 */
package com.xiaomi.accountsdk.account;

import com.xiaomi.common.model.Credentials;

public interface AccountTokenHolder {
	public void setExpiry(long expiry);

	public void setCredentials(Credentials credentials);

	public long extendExpiry(long timestamp);

	public Credentials getCredentials();
}
