/*
 * Holds the flow id returned by init-refresh, which the refresh request sends back.
 */
package org.elletor.sso;

/**
 * Body of init-refresh: {"flowId": "..."}.
 */
public class FlowIdResponse {
    private String flowId;

    public String getFlowId() {
        return flowId;
    }
}
