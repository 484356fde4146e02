/*
 * Builds one of each JSON asset service from a shared context and hands them out through getters.
 * The services are not linked to each other here. loadJsonData runs them in a fixed order, and
 * callers read the results through the returned service objects.
 */
package ch.feller.common.helpers;

import android.content.Context;

import ch.feller.common.data.services.CategoriesService;
import ch.feller.common.data.services.DefaultScenesService;
import ch.feller.common.data.services.DemoSitesService;
import ch.feller.common.data.services.FunctionsMenuService;
import ch.feller.common.data.services.MainMenuService;
import ch.feller.common.data.services.SettingsMenuService;
import ch.feller.common.data.services.SymbolsService;
import ch.feller.common.data.services.ViewControlIdentifiersService;

/**
 * Owns the services that read the JSON assets. All of them exist from construction on; their data
 * is there once loadJsonData has run.
 */
public class ApplicationDataServiceJsonHelper {

    private CategoriesService categoriesKnxService;
    private DefaultScenesService defaultScenesKnxService;
    private DemoSitesService demoSitesKnxService;
    private FunctionsMenuService functionsMenuKnxService;
    private MainMenuService mainMenuService;
    private SettingsMenuService settingsMenuKnxService;
    private SymbolsService symbolsService;
    private ViewControlIdentifiersService viewControlIdentifiersService;

    /**
     * Every service gets the same context; the fields are never reassigned afterwards, so each
     * getter keeps returning the instance created here.
     */
    public ApplicationDataServiceJsonHelper(Context context) {
        categoriesKnxService = new CategoriesService(context);
        defaultScenesKnxService = new DefaultScenesService(context);
        demoSitesKnxService = new DemoSitesService(context);
        functionsMenuKnxService = new FunctionsMenuService(context);
        mainMenuService = new MainMenuService(context);
        settingsMenuKnxService = new SettingsMenuService(context);
        symbolsService = new SymbolsService(context);
        viewControlIdentifiersService = new ViewControlIdentifiersService(context);
    }

    /**
     * Runs loadData in order on the calling thread; if one call throws, the services after it stay
     * unloaded.
     */
    public void loadJsonData() {
        categoriesKnxService.loadData();
        defaultScenesKnxService.loadData();
        demoSitesKnxService.loadData();
        functionsMenuKnxService.loadData();
        mainMenuService.loadData();
        settingsMenuKnxService.loadData();
        symbolsService.loadData();
        // If an earlier call throws, this one never runs and getViewIdentifiers keeps returning
        // its first, empty object. Each run replaces that object, so one fetched before is not
        // updated.
        viewControlIdentifiersService.loadData();
    }

    /**
     * Returns the service object itself, so the state loaded into it is shared with every caller.
     */
    public CategoriesService getCategoriesKnxService() {
        return categoriesKnxService;
    }

    public DefaultScenesService getDefaultScenesKnxService() {
        return defaultScenesKnxService;
    }

    public DemoSitesService getDemoSitesKnxService() {
        return demoSitesKnxService;
    }

    public FunctionsMenuService getFunctionsMenuKnxService() {
        return functionsMenuKnxService;
    }

    public MainMenuService getMainMenuService() {
        return mainMenuService;
    }

    public SettingsMenuService getSettingsMenuKnxService() {
        return settingsMenuKnxService;
    }

    public SymbolsService getSymbolsService() {
        return symbolsService;
    }

    public ViewControlIdentifiersService getViewControlIdentifiersService() {
        return viewControlIdentifiersService;
    }
}
