/*
 * Loads the symbols JSON resource into groups of Symbol items and offers two linear lookups across
 * every group: symbol to title and title to Symbol. Both walk the groups in list order and return
 * the first match, so a duplicate resolves to the earliest one. loadData must have filled the list
 * before either lookup is used.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.symbols.Symbol;
import ch.feller.common.data.symbols.Symbols;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SymbolsService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<Symbols> symbols;

    public SymbolsService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_SYMBOLS);

        Gson gson= new GsonBuilder().create();
        symbols = new ArrayList<>();
        Type listType= new TypeToken<List<Symbols>>(){}.getType();
        symbols = gson.fromJson(json, listType);
    }

    public ArrayList<Symbols> getSymbols() {
        return symbols;
    }

    /**
     * Compares each stored symbol with equals, so a null argument never matches and the empty
     * string comes back.
     */
    public String getSymbolTitle(String symbol) {
        for (Symbols sym: symbols) {
            for (Symbol sy: sym.getItems()) {
                if (sy.getSymbol().equals(symbol)) {
                    return sy.getTitle();
                }
            }
        }

        return "";
    }

    /**
     * When no title matches, returns a new Symbol rather than null.
     */
    public Symbol getSymbol(String title){
        for (Symbols sym: symbols) {
            for (Symbol sy: sym.getItems()) {
                if (sy.getTitle().equals(title)) {
                    return sy;
                }
            }
        }

        return new Symbol();
    }

}
