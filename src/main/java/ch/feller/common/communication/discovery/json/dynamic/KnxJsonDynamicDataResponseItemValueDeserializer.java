/*
 * Turns any JSON element into a KnxJsonDynamicDataResponseItemValue by attempting each reading in
 * turn and keeping the default for each one that throws. The boolean is read first because the
 * int, float and double fallbacks depend on it: a value that reads as true but not as a number
 * becomes 1 in all three.
 */
package ch.feller.common.communication.discovery.json.dynamic;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class KnxJsonDynamicDataResponseItemValueDeserializer implements JsonDeserializer<KnxJsonDynamicDataResponseItemValue>
{

    @Override
    public KnxJsonDynamicDataResponseItemValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // These defaults stay in the result for every reading that fails.
        boolean boolValue = false;
        int intValue = 0;
        float floatValue = 0;
        double doubleValue = 0;
        float[] floatArrayValue = null;
        KnxJsonDynamicDataResponseItem.ValueClassObject valueClassObject = null;

        try
        {
            boolValue = json.getAsBoolean();
        }
        catch(Exception ex)
        {
        }
        try
        {
            // For JSON true, getAsInt parses the string "true" and throws, so the catch sets 1.
            // For the number 5, the boolean read gives false and this gives 5.
            intValue = json.getAsInt();
        }
        catch(Exception ex)
        {
            if(boolValue)
            {
                intValue = 1;
            }
        }
        try
        {
            floatValue = json.getAsFloat();
        }
        catch(Exception ex)
        {
            if(boolValue)
            {
                floatValue = 1;
            }
        }
        try
        {
            doubleValue = json.getAsDouble();
        }
        catch(Exception ex)
        {
            if(boolValue)
            {
                doubleValue = 1;
            }
        }
        try
        {
            // Throws for anything that is not an array, leaving the field null.
            JsonArray array = json.getAsJsonArray();
            floatArrayValue = new float[array.size()];
            try
            {
                // If an element cannot be read as a float, the loop stops there; the array is
                // still kept, with the earlier elements set and the rest left at 0.
                for (int i = 0; i < array.size(); i++)
                {
                    floatArrayValue[i] = array.get(i).getAsFloat();
                }
            }
            catch (Exception ex)
            {
            }
        }
        catch(Exception ex)
        {
        }
        try
        {
            // A fresh Gson with no custom adapters maps object keys onto ValueClassObject; for a
            // primitive or an array this parse throws and the field stays null.
            Gson gson = new Gson();
            valueClassObject  = gson.fromJson(json, KnxJsonDynamicDataResponseItem.ValueClassObject.class);
        }
        catch(Exception ex)
        {
        }

        return new KnxJsonDynamicDataResponseItemValue(
                boolValue,
                intValue,
                doubleValue,
                floatValue,
                floatArrayValue,
                valueClassObject);

    }
}
