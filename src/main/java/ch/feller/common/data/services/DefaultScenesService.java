/*
 * Loads the default scenes JSON resource and maps its top-level array with Gson into Scene
 * objects, which getDefaultScenes returns as stored; that getter returns null until loadData has
 * been called.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.Scene;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DefaultScenesService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<Scene> defaultScenes;

    public DefaultScenesService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_DEFAULT_SCENES);

        Gson gson = new GsonBuilder().create();
        defaultScenes = new ArrayList<>();

        // The anonymous TypeToken subclass keeps the List<Scene> element type that erasure would
        // drop, so Gson builds Scene objects instead of generic maps.
        Type listType = new TypeToken<List<Scene>>(){}.getType();
        defaultScenes = gson.fromJson(json, listType);

    }

    public ArrayList<Scene> getDefaultScenes() {
        return defaultScenes;
    }
}
