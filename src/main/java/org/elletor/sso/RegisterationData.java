/*
 * Mutable holder of the user id, jwt and session token used for SIP sign-in. Fields start as empty
 * strings, so getters return "" rather than null until a setter runs, though a setter may still
 * store null.
 */
package org.elletor.sso;

/**
 * The registration the SIP side signs in with: user id, jwt and session token.
 */
public class RegisterationData {
    private String uuid = "";
    private String jwt = "";
    private String sessionToken = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
