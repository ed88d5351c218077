/*
 * Maps the raw call_type of a push to the text the incoming-call screen shows.
 */
package org.elletor.call;

public class CallUtility {
    /**
     * The text the incoming-call screen shows for a push's call_type: "video" and "audio" (in any
     * case) name their kind; anything else, or none, is a plain incoming call.
     */
    public static String convertPureCallTypeToDisplayOne(String callType) {
        if (callType == null) {
            return "Incoming call";
        }
        // Trimming and lower-casing first make " Video " and "VIDEO" match "video"; "voice" is
        // taken as a second spelling of audio.
        switch (callType.trim().toLowerCase()) {
            case "video":
                return "Incoming video call";
            case "audio":
            case "voice":
                return "Incoming voice call";
            default:
                return "Incoming call";
        }
    }
}
