package ch.feller.common.communication.discovery.json;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the GetParameterByte reply. Data holds the parameter bytes; values above 127
 * arrive as negative bytes.
 */
public class KnxJsonResponse {
    @SerializedName("Data")
    byte[] data;

    public byte[] getData() {
        return data;
    }
}
