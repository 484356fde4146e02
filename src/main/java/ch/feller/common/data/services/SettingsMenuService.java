/*
 * Loads the settings menu JSON resource and maps its top-level array with Gson into SettingsMenu
 * objects kept in settingsMenuKnx. getSettingsMenuKnx returns that stored list and does not
 * reload, so loadData must run first or the result is null.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.menus.SettingsMenu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SettingsMenuService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<SettingsMenu> settingsMenuKnx;

    public SettingsMenuService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_SETTINGS_MENU);

        Gson gson = new GsonBuilder().create();
        settingsMenuKnx = new ArrayList<>();
        Type listType = new TypeToken<List<SettingsMenu>>(){}.getType();
        // Parses the inherited json field, which is why loadJson is called before it.
        settingsMenuKnx = gson.fromJson(json, listType);
    }

    public ArrayList<SettingsMenu> getSettingsMenuKnx() {
        return settingsMenuKnx;
    }
}
