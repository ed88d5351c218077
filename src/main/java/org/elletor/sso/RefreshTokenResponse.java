/*
 * Read-only holder for the new jwt and session token that refresh returns.
 */
package org.elletor.sso;

/**
 * Body of refresh: {"jwt": "...", "sessionToken": "..."}.
 */
public class RefreshTokenResponse {
    private String jwt;
    private String sessionToken;

    public String getJwt() {
        return jwt;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
