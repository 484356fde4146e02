/*
 * Loads JSON assets with Gson and answers lookups on them. loadJson first tries a variant of the
 * asset name with a "_zeptrion" or "_knx" suffix, depending on the product mode, and falls back to
 * the plain name. loadJsonFromAssets and loadFromPlist build the "json/<name>.json" path and parse
 * the result. Category settings, default scenes, function types and symbol titles are each parsed
 * on first use and kept in static fields. The remaining getters read a "properties" object, or its
 * nested "rowDictionary", from a switch type, and return null or false whenever a level is
 * missing.
 */
package ch.feller.common.utils.data;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class JsonUtils {

    /**
     * Each cache is filled by its accessor on first use and is never cleared afterwards.
     */
    private static JsonObject categories = null;
    private static JsonArray defaultScenes = null;
    private static JsonObject functionTypes = null;
    private static ArrayList<String> symbolTitles = null;

    public static String loadJsonWithExactFileName(String endFileName) {
        String json = null;
        try {
            InputStream is = CommonApplication.getInstance().getAssets().open(endFileName);
            // Sizes the buffer from available(), fills it with one read call and decodes it as
            // UTF-8; any IOException, such as a missing asset, makes the method return null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
        }
        return json;
    }

    public static String loadJson(String endFileName) {
        String fileName = null;
        if (CommonApplication.isZeptrion()) {
            // Example: "json/Categories.json" becomes "json/Categories_zeptrion.json"; only the
            // first match of ".json" is replaced.
            fileName = endFileName.replaceFirst(".json", "_zeptrion.json");
        } else {
            fileName = endFileName.replaceFirst(".json", "_knx.json");
        }

        String json = loadJsonWithExactFileName(fileName);
        // An empty or missing variant falls back to the unsuffixed name, which can itself come
        // back null.
        if (json == null || json.length() == 0) {
            json = loadJsonWithExactFileName(endFileName);
        }
        return json;
    }

    public static JsonArray loadFromPlist(String fileName) {
        String json = loadJson("json"+File.separator+fileName+".json");
        JsonParser jsonParser = new JsonParser();
        JsonElement element = jsonParser.parse(json);
        // The parsed root must be an array; an object or primitive root gives null instead.
        if (element instanceof JsonArray) {
            JsonArray array = (JsonArray) element;
            return array;
        } else {
            return null;
        }
    }

    public static JsonElement loadJsonFromAssets (String fileName){
        String json = loadJson("json"+File.separator+fileName+".json");
        JsonParser jsonParser = new JsonParser();
        JsonElement mainObject = jsonParser.parse(json);

        return mainObject;
    }

    public static JsonObject settingsForCategory(String category){
        if (categories == null){
            // The Categories asset's root must be a JSON object, or the cast throws.
            categories = (JsonObject) loadJsonFromAssets("Categories");
        }
        // Keys are looked up in capitalized form, so "LIGHT" and "light" both find "Light"; an
        // unknown category returns null.
        JsonObject foundCategory = categories.getAsJsonObject(StringUtils.capitalize(category.toLowerCase()));
        return foundCategory;
    }

    public static JsonArray defaultScenes(){
        if (defaultScenes == null){
            defaultScenes = (JsonArray) loadJsonFromAssets("DefaultScenes");
        }
        return defaultScenes;
    }

    public static JsonObject settingsForFunctionTypes(int kattId){
        if (functionTypes == null){
            functionTypes = (JsonObject) loadJsonFromAssets("FunctionTypes");
        }

        // The id is first turned into a type title by getTypeOfTheSwitch, and that title is the
        // key into FunctionTypes; an id with no title gives null.
        String typeTitle = ApplicationDataService.getInstance(CommonApplication.getInstance()).getSwitchTypesKnx().getTypeOfTheSwitch(kattId);
        if (typeTitle != null){
            JsonObject foundProperties = functionTypes.getAsJsonObject(typeTitle);
            return foundProperties;
        }
        return null;
    }

    public static boolean isValidSymbol(String symbol){
        if (symbolTitles == null){
            // On the first call, collects every "symbol" string from the "items" arrays of all
            // groups in Symbols into one list; later calls only search that list.
            symbolTitles = new ArrayList<>();

            JsonArray symbols = (JsonArray) JsonUtils.loadJsonFromAssets("Symbols");
            // Each top-level element must be an object holding an "items" array whose entries have
            // a "symbol" primitive.
            for (JsonElement symbolJson : symbols){
                JsonArray items = symbolJson.getAsJsonObject().getAsJsonArray("items");
                for (JsonElement itemJson : items){
                    JsonObject item = itemJson.getAsJsonObject();
                    String title = item.getAsJsonPrimitive("symbol").getAsString();
                    symbolTitles.add(title);
                }
            }
        }
        return symbolTitles.contains(symbol);
    }

    /**
     * A null switch type, or one with no "properties" member, yields null.
     */
    public static JsonObject getProperties (JsonObject switchType){
        JsonObject typeObject = null;
        if (switchType != null) {
            typeObject = switchType.getAsJsonObject("properties");
        } else {
            typeObject = null;
        }
        return typeObject;
    }

    public static JsonObject getRowDictionary (JsonObject switchType){
        JsonObject props = getProperties(switchType);
        JsonObject returnObject = null;
        if (props != null) {
            returnObject = props.getAsJsonObject("rowDictionary");
        } else {
            returnObject = null;
        }
        return returnObject;
    }

    /**
     * Missing properties and a missing key both read as false; a value that is present is
     * converted by Gson's getAsBoolean.
     */
    public static boolean getBooleanProperty (JsonObject switchType, String key){
        boolean value = false;
        JsonObject props = getProperties(switchType);
        if (props != null) {
            JsonPrimitive prim = props.getAsJsonPrimitive(key);
            if (prim != null) {
                value = prim.getAsBoolean();
            } else {
                value = false;
            }
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Returns null when properties or the key is missing; a present primitive, even a number,
     * comes back in its string form.
     */
    public static String getStringProperty (JsonObject switchType, String key){
        String value = null;
        JsonObject props = getProperties(switchType);
        if (props != null) {
            JsonPrimitive prim = props.getAsJsonPrimitive(key);
            if (prim != null) {
                value = prim.getAsString();
            } else {
                value = null;
            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * True only if properties exists and contains the key, whatever the key's value.
     */
    public static boolean hasProperty (JsonObject switchType, String key){
        boolean value = false;
        JsonObject props = getProperties(switchType);
        if (props != null) {
            value = props.has(key);
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Same lookup as getStringProperty, but one level deeper, in properties.rowDictionary.
     */
    public static String getStringPropertyFromRowDictionary (JsonObject switchType, String key){
        String value = null;
        JsonObject props = getRowDictionary(switchType);
        if (props != null) {
            JsonPrimitive prim = props.getAsJsonPrimitive(key);
            if (prim != null) {
                value = prim.getAsString();
            } else {
                value = null;
            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Same as hasProperty, but checks the key inside properties.rowDictionary.
     */
    public static boolean hasPropertyInRowDictionary (JsonObject switchType, String key){
        boolean value = false;
        JsonObject props = getRowDictionary(switchType);
        if (props != null) {
            value = props.has(key);
        } else {
            value = false;
        }
        return value;
    }
}
