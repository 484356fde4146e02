/*
 * Loads the main menu JSON resource and maps its top-level array with Gson into MainMenu objects;
 * getMainMenuKnx hands back the stored list without reloading, so it stays null until loadData has
 * been called.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.menus.MainMenu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainMenuService extends CommonDataService implements CommonJsonServiceInterface{

    private ArrayList<MainMenu> simpleMenu;

    public MainMenuService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_MAIN_MENU);

        Gson gson = new GsonBuilder().create();
        simpleMenu = new ArrayList<>();
        // The TypeToken subclass carries the List<MainMenu> element type past erasure so Gson can
        // build MainMenu objects.
        Type listType = new TypeToken<List<MainMenu>>(){}.getType();
        simpleMenu = gson.fromJson(json,listType);
    }

    public ArrayList<MainMenu> getMainMenuKnx() {
        return simpleMenu;
    }
}
