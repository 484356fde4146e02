/*
 * Pair of title and symbol strings with getters only; either may be null.
 */
package ch.feller.common.data.symbols;

public class Symbol {

    private String title;
    private String symbol;

    public String getTitle() {
        return title;
    }

    public String getSymbol() {
        return symbol;
    }
}
