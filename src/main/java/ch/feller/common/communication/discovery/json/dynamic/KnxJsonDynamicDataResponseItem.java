/*
 * Models one item of a dynamic-data JSON response, which Gson fills field by field through the
 * @SerializedName keys. Renaming a Java field is harmless, but changing a key string breaks the
 * mapping. The Value entry is held as a KnxJsonDynamicDataResponseItemValue, and that type may in
 * turn carry a ValueClassObject defined here.
 */
package ch.feller.common.communication.discovery.json.dynamic;

import com.google.gson.annotations.SerializedName;

public class KnxJsonDynamicDataResponseItem
{

    @SerializedName("Datapoint")
    int datapoint;

    @SerializedName("Format")
    String format;

    @SerializedName("Length")
    int length;

    @SerializedName("State")
    int state;

    /**
     * The value type keeps every reading of the JSON Value at once (boolean, int, float, double,
     * float array and object), so the same field serves any JSON shape the Value takes.
     */
    @SerializedName("Value")
    KnxJsonDynamicDataResponseItemValue value;

    public int getDatapoint()
    {
        return datapoint;
    }

    public void setDatapoint(int datapoint)
    {
        this.datapoint = datapoint;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public KnxJsonDynamicDataResponseItemValue getValue()
    {
        return value;
    }

    public void setValue(KnxJsonDynamicDataResponseItemValue value)
    {
        this.value = value;
    }

    /**
     * Non-static inner class for the object form of a Value. Gson fills its private fields from
     * the keys Code, Control, Scene and StepCode, and keys absent from the JSON leave false or 0.
     */
    public class ValueClassObject
    {

        @SerializedName("Code")
        private boolean code;

        @SerializedName("Control")
        private boolean control;

        @SerializedName("Scene")
        private int scene;

        @SerializedName("StepCode")
        private int stepCode;

        public boolean getControl()
        {
            return control;
        }

        public void setControl(boolean control)
        {
            this.control = control;
        }

        public int getStepCode()
        {
            return stepCode;
        }

        public void setStepCode(int stepCode)
        {
            this.stepCode = stepCode;
        }

        public boolean getCode()
        {
            return code;
        }

        public void setCode(boolean code)
        {
            this.code = code;
        }

        public int getScene()
        {
            return scene;
        }

        public void setScene(int scene)
        {
            this.scene = scene;
        }
    }
}
