/*
 * Holds the tokens and ids from a sign-in as immutable public fields, filled only through Builder.
 * Each setter stores one value and returns the builder for chaining, and build copies whatever has
 * been set, leaving every unset field null, so readers must check for null rather than assume a
 * field is present.
 */
package com.xiaomi.accountsdk.account.credential;

/**
 * The outcome of a sign-in. A passport sign-in leaves the service fields null and sets
 * autoLoginUrl instead.
 */
public class LoginResult {
    public final String userId;
    public final String serviceId;
    public final String passToken;
    public final String cUserId;
    public final String serviceToken;
    public final String security;
    public final String pSecurity;
    public final String slh;
    public final String ph;
    public final String rePassToken;
    public final String autoLoginUrl;

    /**
     * Copies every field once, so changing the builder after build does not change results already
     * made.
     */
    private LoginResult(Builder b) {
        userId = b.userId;
        serviceId = b.serviceId;
        passToken = b.passToken;
        cUserId = b.cUserId;
        serviceToken = b.serviceToken;
        security = b.security;
        pSecurity = b.pSecurity;
        slh = b.slh;
        ph = b.ph;
        rePassToken = b.rePassToken;
        autoLoginUrl = b.autoLoginUrl;
    }

    /**
     * A builder can be reused: each build call makes a new LoginResult from the values set so far,
     * including those set for earlier results.
     */
    public static class Builder {
        private String userId;
        private String serviceId;
        private String passToken;
        private String cUserId;
        private String serviceToken;
        private String security;
        private String pSecurity;
        private String slh;
        private String ph;
        private String rePassToken;
        private String autoLoginUrl;

        public Builder setUserId(String v) { userId = v; return this; }
        public Builder setServiceId(String v) { serviceId = v; return this; }
        public Builder setPassToken(String v) { passToken = v; return this; }
        public Builder setCUserId(String v) { cUserId = v; return this; }
        public Builder setServiceToken(String v) { serviceToken = v; return this; }
        public Builder setSecurity(String v) { security = v; return this; }
        public Builder setPSecurity(String v) { pSecurity = v; return this; }
        public Builder setSlh(String v) { slh = v; return this; }
        public Builder setPh(String v) { ph = v; return this; }
        public Builder setRePassToken(String v) { rePassToken = v; return this; }
        public Builder setAutoLoginUrl(String v) { autoLoginUrl = v; return this; }

        public LoginResult build() {
            return new LoginResult(this);
        }
    }
}
