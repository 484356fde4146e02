/*
 * Loads the demo sites JSON resource and maps its top-level array with Gson into Site objects held
 * in demoSitesKnx; getDemoSitesKnx returns that list as stored and is null until loadData has run.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.Site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DemoSitesService extends CommonDataService implements CommonJsonServiceInterface{

    private ArrayList<Site> demoSitesKnx;

    public DemoSitesService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_DEMO_SITES);

        Gson gson = new GsonBuilder().create();
        demoSitesKnx = new ArrayList<>();
        // Gson builds an ArrayList for a List type, which is what lets the result be stored in the
        // ArrayList field.
        Type listType = new TypeToken<List<Site>>(){}.getType();
        demoSitesKnx = gson.fromJson(json, listType);
    }

    public ArrayList<Site> getDemoSitesKnx() {
        return demoSitesKnx;
    }
}
