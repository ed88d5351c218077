/*
 * Gson-mapped conference status body; the push handler decides on the HTTP code alone.
 */
package org.qtproject.example.takmessenger;

public class StatusResponse {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
