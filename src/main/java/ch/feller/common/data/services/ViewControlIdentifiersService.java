package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Holds the view controller identifiers, keyed by identifier. getViewIdentifiers never returns
 * null: it is empty until loadData has run or when the file holds no object.
 */
public class ViewControlIdentifiersService extends CommonDataService implements CommonJsonServiceInterface {

    private JsonObject viewIdentifiers = new JsonObject();

    public ViewControlIdentifiersService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_VIEW_CONTROLLER_IDENTIFIERS);

        JsonElement root = JsonParser.parseString(json);
        if (root.isJsonObject()) {
            viewIdentifiers = root.getAsJsonObject();
        } else {
            viewIdentifiers = new JsonObject();
        }
    }

    public JsonObject getViewIdentifiers() {
        return viewIdentifiers;
    }
}
