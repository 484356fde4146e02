package ch.feller.common.communication.indication;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the StopIndicationSession reply.
 */
public class StopIndicationSessionResponse {
    @SerializedName("Result")
    boolean result;

    public boolean isResult() {
        return result;
    }
}
