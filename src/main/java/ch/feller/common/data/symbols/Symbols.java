package ch.feller.common.data.symbols;

import java.util.ArrayList;

/**
 * Group of symbols with its own title and symbol.
 */
public class Symbols {

    private String title;
    private String symbol;
    private ArrayList<Symbol> items;

    public String getTitle() {
        return title;
    }

    public String getSymbol() {
        return symbol;
    }

    public ArrayList<Symbol> getItems() {
        return items;
    }
}
