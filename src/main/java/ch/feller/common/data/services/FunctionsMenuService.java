/*
 * Loads the functions menu JSON resource into a list of FunctionsMenu entries and looks up the
 * symbol tied to a function value. getItems re-reads and re-parses the resource on each call,
 * which also refreshes the list that defaultSymbolForFunction searches.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.functionsMenu.FunctionsMenu;
import ch.feller.common.data.functionsMenu.FunctionsMenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FunctionsMenuService extends CommonDataService implements CommonJsonServiceInterface{

    private ArrayList<FunctionsMenu> items;

    public FunctionsMenuService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_FUNCTIONS_MENU);

        Gson gson = new GsonBuilder().create();
        items = new ArrayList<>();
        Type listType = new TypeToken<List<FunctionsMenu>>(){}.getType();
        items = gson.fromJson(json, listType);
        
    }

    public ArrayList<FunctionsMenu> getItems() {
        loadData();
        return items;
    }

    /**
     * Searches only the first FunctionsMenu entry's items for one whose value equals the argument
     * and returns its symbol. A null list, a null value or no match gives the fixed default
     * symbol. The list is expected to hold at least one entry for get(0).
     */
    public String defaultSymbolForFunction(String value){

        if (this.items == null || value == null){
            return "1409_Licht";
        }

        FunctionsMenu root = items.get(0);
        ArrayList<FunctionsMenuItem> menuItems = root.getItems();

        for (FunctionsMenuItem menuItem: menuItems){
            if (value.equals(menuItem.getValue())){
                return menuItem.getSymbol();
            }
        }
        return "1409_Licht";
    }

}
