/*
 * Has no setters, so the fields are filled only by reflection-based deserialization; the getters
 * return null when the body lacked the field.
 */
package org.qtproject.example.takmessenger;

/**
 * One entry of the dlg-list body: {"children": {"callid": "..."}}.
 */
public class DialogListResponse {
    private Children children;

    public Children getChildren() {
        return children;
    }

    public static class Children {
        private String callid;

        public String getCallid() {
            return callid;
        }
    }
}
