package ch.feller.common.adapters.SymbolChooser;

import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.symbols.Symbol;

import java.util.ArrayList;

/**
 * Entry of the SymbolChooserAdapter. An item holding symbols is shown as a grid of symbol buttons,
 * one holding a symbol object as a single symbol, and one holding neither as a group header.
 */
public class SymbolChooserAdapterItem extends CommonMenuItem {

    private String groupSymbol;
    private ArrayList<Symbol> symbols;
    private Symbol symbolObject;

    public SymbolChooserAdapterItem() {
        super();
    }

    public void setGroupSymbol(String groupSymbol) {
        this.groupSymbol = groupSymbol;
    }

    public ArrayList<Symbol> getSymbols() {
        return symbols;
    }

    public void setSymbols(ArrayList<Symbol> symbols) {
        this.symbols = symbols;
    }

    public Symbol getSymbolObject() {
        return symbolObject;
    }
}
