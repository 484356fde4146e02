package ch.feller.common.communication.indication;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the StartIndicationSession reply. Data is missing when the gateway refuses the
 * session.
 */
public class StartIndicationSessionResponse {
    @SerializedName("Data")
    SessionData data;

    public SessionData getData() {
        return data;
    }

    public static class SessionData {
        @SerializedName("SessionId")
        int sessionId;

        public int getSessionId() {
            return sessionId;
        }
    }
}
