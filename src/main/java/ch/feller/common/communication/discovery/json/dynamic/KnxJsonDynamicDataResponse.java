package ch.feller.common.communication.discovery.json.dynamic;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a GetDatapointValue or GetIndication reply. A failed request has Result false
 * and names the reason in Error, e.g. IndTimeout or IndStopped.
 */
public class KnxJsonDynamicDataResponse
{

    @SerializedName("Result")
    boolean result;

    @SerializedName("Error")
    String error;

    @SerializedName("Data")
    List<KnxJsonDynamicDataResponseItem> data;

    public boolean isResult()
    {
        return result;
    }

    public String getError()
    {
        return error;
    }

    public List<KnxJsonDynamicDataResponseItem> getData()
    {
        return data;
    }
}
