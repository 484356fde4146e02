package ch.feller.common.fragments;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.adapters.SymbolChooser.SymbolChooserAdapter;
import ch.feller.common.adapters.SymbolChooser.SymbolChooserAdapterItem;
import ch.feller.common.data.symbols.Symbols;

import java.util.ArrayList;

/**
 * This fragment creates the Symbol choose view. It can be used to show detailed info about the
 * symbols or choose one ore more symbols.
 *
 */
public class SymbolChooserViewFragment extends CommonFragment {

    private boolean isDetailMode = false;
    private ArrayList<Symbols> symbols;
    private ArrayList<SymbolChooserAdapterItem> listPlainItems;
    private SymbolChooserAdapter adapter;

    /**
     * Gets the symbols and calls the methods that prepare the items.
     */
    @Override
    public void initListItems() {
        // Without an attached main activity nothing is rebuilt, so the symbols, items and adapter
        // from any earlier call stay as they were.
        if (getMainActivity() == null) return;

        symbols = ApplicationDataService.getInstance().getSymbolsService().getSymbols();
        setListItems();
        setAdapter();
    }

    private void setListItems() {
        listPlainItems = new ArrayList<SymbolChooserAdapterItem>();
        // Each symbol group adds two entries in a fixed order: a header item, then a grid item
        // holding that group's symbols. For example, 3 groups give 6 adapter items.
        for (Symbols symbols : this.symbols) {
            //add the symbol groups
            SymbolChooserAdapterItem symbolGroup = new SymbolChooserAdapterItem();
            symbolGroup.setGroupTitle(symbols.getTitle());
            symbolGroup.setLayoutId(R.layout.function_group);
            symbolGroup.setGroupSymbol(symbols.getSymbol());
            listPlainItems.add(symbolGroup);

            //add items grid
            SymbolChooserAdapterItem symbolItems = new SymbolChooserAdapterItem();
            symbolItems.setSymbols(symbols.getItems());
            listPlainItems.add(symbolItems);
        }
    }

    /**
     * Creates and sets the adapter.
     */
    private void setAdapter() {
        // The detail flag is fixed when the adapter is built, so changing isDetailMode has no
        // effect until initListItems runs again.
        adapter = new SymbolChooserAdapter(this, isDetailMode);
        adapter.setItems(listPlainItems);

        // Any exception while attaching is swallowed, and the list is then left without this
        // adapter.
        try {
            if (getPullToRefresh() != null) {
                getPullToRefresh().setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }
}
