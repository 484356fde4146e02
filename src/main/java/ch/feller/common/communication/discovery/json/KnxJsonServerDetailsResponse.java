package ch.feller.common.communication.discovery.json;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the GetServerItem reply. Data holds the server items.
 */
public class KnxJsonServerDetailsResponse {
    @SerializedName("Data")
    KnxJsonServerDetailsResponseData data;

    public KnxJsonServerDetailsResponseData getData() {
        return data;
    }
}
