/*
 * Holds one JSON value read every possible way at once: as boolean, int, float, double, float
 * array and nested object. The deserializer fills each reading that succeeds and leaves the others
 * at false, 0 or null. No setters exist, so the fields change only through the constructor.
 */
package ch.feller.common.communication.discovery.json.dynamic;

public class KnxJsonDynamicDataResponseItemValue
{

    private boolean boolValue;

    private int intValue;

    private double doubleValue;

    private float floatValue;

    private float[] floatArrayValue;

    private KnxJsonDynamicDataResponseItem.ValueClassObject valueClassObject;

    public KnxJsonDynamicDataResponseItemValue(boolean boolValue, int intValue, double doubleValue, float floatValue, float[] floatArrayValue, KnxJsonDynamicDataResponseItem.ValueClassObject valueClassObject)
    {
        this.boolValue = boolValue;
        this.intValue = intValue;
        this.doubleValue = doubleValue;
        this.floatValue = floatValue;
        this.floatArrayValue = floatArrayValue;
        this.valueClassObject = valueClassObject;
    }

    public boolean getBoolValue()
    {
        return boolValue;
    }

    public int getIntValue()
    {
        return intValue;
    }

    public double getDoubleValue()
    {
        return doubleValue;
    }

    public float getFloatValue()
    {
        return floatValue;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this object.
     */
    public float[] getFloatArrayValue()
    {
        return floatArrayValue;
    }

    public KnxJsonDynamicDataResponseItem.ValueClassObject getValueClassObject()
    {
        return valueClassObject;
    }

    /**
     * Picks a form by priority: a non-null array first, then the object, else all four scalars
     * joined with slashes. For JSON true built by the deserializer this gives "true/1/1.0/1.0".
     */
    public String toString()
    {
        if(floatArrayValue != null)
        {
            return java.util.Arrays.toString(floatArrayValue);
        }
        if(valueClassObject != null)
        {
            return valueClassObject.toString();
        }
        return String.valueOf(boolValue) +
                "/" +
                String.valueOf(intValue) +
                "/" +
                String.valueOf(floatValue) +
                "/" +
                String.valueOf(doubleValue);
    }
}
