/*
 * Carries the refresh call's three values; with no setters, its fields are fixed at construction.
 */
package org.elletor.sso;

/**
 * Body sent to refresh: {"flowId": "...", "uuid": "...", "sessionToken": "..."}.
 */
public class RefreshTokenRequestBody {
    private final String flowId;
    private final String uuid;
    private final String sessionToken;

    public RefreshTokenRequestBody(String flowId, String uuid, String sessionToken) {
        this.flowId = flowId;
        this.uuid = uuid;
        this.sessionToken = sessionToken;
    }
}
