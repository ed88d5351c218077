/*
 * Gson-mapped body of the dialog-list lookup; dialog stays null when the JSON has no "dialog"
 * field.
 */
package org.qtproject.example.takmessenger;

import java.util.List;

public  class ResponseObject {
    private List<DialogListResponse> dialog = null;

    public List<DialogListResponse> getDialog() {
        return dialog;
    }
    public void setDialog(List<DialogListResponse> dialog) {
        this.dialog = dialog;
    }
}
