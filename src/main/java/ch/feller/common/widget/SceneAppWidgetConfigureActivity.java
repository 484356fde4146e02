/*
 * Configuration screen shown when a widget is placed or reconfigured; it lets the user pick one
 * scene or one switch from a chosen site, plus a bright or dark background. Which list is offered
 * depends on the widget's provider class: scenes for SceneAppWidget, switches for AppWidgetLarge.
 * A site radio group filters the grid below, and grid clicks re-enable or disable the apply menu
 * item. finish() is the single exit path: it writes the selection to the shared preferences (keyed
 * by widget id), refreshes all widgets and reports the result to the widget host.
 */
package ch.feller.common.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SceneAppWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Derived from the provider class in onCreate; a provider name can equal at most one of the
     * two classes, so at most one of these is true.
     */
    boolean hasScenes, hasSwitches;

    /**
     * Preference file and key prefixes shared with the widget providers; each key gets the widget
     * id appended so several widgets keep separate settings.
     */
    public static final String PREFS_NAME = "ch.feller.common.widget.SceneAppWidget";
    public static final String PREF_SCENE_IDS_KEY = "scene_ids_";
    public static final String PREF_TITLE = "widget_title_";

    public static final String PREF_ENTITY_KEY = "widget_entity_";
    public static final String PREF_ITEM_ID_KEY = "widget_item_id_";

    public static final String PREF_ADDRESS = "widget_address_";

    public static final String PREF_BLACK_THEME_KEY = "blacktheme_";

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private GridView sceneGridView;
    private GridView switchGridView;
    private List<Scene> filteredScenes;
    private List<Switch> filteredSwitches;
    private boolean blackTheme;

    /**
     * Becomes true only through the apply menu item; finish() saves nothing while it is false.
     */
    boolean shouldSave = false;
    private ApplicationDataService dataService;

    /**
     * Sorted site list; its indices double as the radio button ids in the site group.
     */
    List<Site> allSites;
    Site selectedSite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so leaving by back or by an early finish tells the
        // widget host the widget was not configured.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure or save settings for.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(SceneAppWidgetConfigureActivity.this).getAppWidgetInfo(widgetId);
        String packageName = appWidgetInfo.provider.getClassName();
        // Compare the provider's class name to decide which kind of item this widget can show.
        hasScenes = packageName.equals(SceneAppWidget.class.getName());
        hasSwitches = packageName.equals(AppWidgetLarge.class.getName());

        // Sites must be loaded before the site radio buttons are built below.
        loadData();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        setContentView(R.layout.scene_app_widget_configure);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            title.setText(R.string.str_widget_settings);
            GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(this));
        }

        // Stored scene ids are a JSON array string, defaulting to an empty array; only the first
        // id decides the preselected site.
        String storedSceneIds = prefs.getString(PREF_SCENE_IDS_KEY + widgetId, "[]");
        JsonParser parser = new JsonParser();
        JsonArray sceneIdArray = parser.parse(storedSceneIds).getAsJsonArray();
        if (sceneIdArray.size() > 0) {
            long sceneId = sceneIdArray.get(0).getAsLong();
            Scene scene = dataService.getSceneById(sceneId);
            if (scene.getSite() != null) {
                selectedSite = scene.getSite();
            }
        }

        if (selectedSite == null && allSites.size() > 0) {
            selectedSite = allSites.get(0);
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.sites_radio_group);
        for (int i = 0; i < allSites.size(); i++) {
            Site site = allSites.get(i);
            RadioButton rb = new RadioButton(this);
            rb.setText(StringUtils.getStringResourceByName(site.getTitle(), this));
            // Each button's id is its index in allSites, which lets the listener and the lines
            // below map a checked id straight back to a site.
            rb.setId(i);
            // Reference comparison: this matches only if the service returned the same Site
            // instance for the scene and in the site list.
            if (site == selectedSite)
                rb.setChecked(true);
            radioGroup.addView(rb);
        }
        if (allSites.size() > 0) {
            // If no button matched the stored site, the first site is checked; selectedSite is
            // then re-read from the checked index so it always matches the UI.
            if(radioGroup.getCheckedRadioButtonId()<0)
                radioGroup.check(0);

            selectedSite = allSites.get(radioGroup.getCheckedRadioButtonId());
        }
        findViewById(R.id.sites_radio_group).setVisibility(allSites.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.site_list_empty).setVisibility(allSites.size() > 0 ? View.GONE : View.VISIBLE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the list index assigned when the buttons were created.
                selectedSite = allSites.get(checkedId);
                if (hasScenes) {
                    updateDisplayedScenes();
                }

                if (hasSwitches) {
                    updateDisplayedSwitches();
                }
            }
        });

        sceneGridView = (GridView) findViewById(R.id.widget_scene_grid);
        if (hasScenes) {
            sceneGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            sceneGridView.setAdapter(new WidgetSceneGridAdapter(this));
            sceneGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rebuilds the menu so the apply item's enabled state follows the selection;
                    // clearing the other grid keeps at most one item selected across scenes and
                    // switches.
                    supportInvalidateOptionsMenu();
                    switchGridView.clearChoices();
                }
            });
            // Fills the grid for the initially selected site; this also clears any choices, which
            // is why stored selections are reapplied at the end of onCreate.
            updateDisplayedScenes();
        } else {
            findViewById(R.id.section_scene).setVisibility(View.GONE);
        }

        switchGridView = (GridView) findViewById(R.id.widget_switch_grid);
        if (hasSwitches) {
            switchGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            switchGridView.setAdapter(new WidgetSwitchGridAdapter(this));
            switchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    supportInvalidateOptionsMenu();
                    sceneGridView.clearChoices();
                }
            });
            updateDisplayedSwitches();
        } else {
            findViewById(R.id.section_consumer).setVisibility(View.GONE);
        }

        // The dark option is checked only if this widget was previously saved with the dark theme;
        // otherwise bright is preselected.
        blackTheme = getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_BLACK_THEME_KEY + widgetId, false);
        RadioGroup backgroundRadioGroup = (RadioGroup) findViewById(R.id.background_radio_group);
        RadioButton brightRadioButton = new RadioButton(this);
        brightRadioButton.setText(getString(R.string.str_bright));
        brightRadioButton.setId(R.id.radio_bright);
        backgroundRadioGroup.addView(brightRadioButton);
        RadioButton darkRadioButton = new RadioButton(this);
        darkRadioButton.setText(getString(R.string.str_dark));
        darkRadioButton.setId(R.id.radio_dark);
        backgroundRadioGroup.addView(darkRadioButton);
        if (blackTheme)
            darkRadioButton.setChecked(true);
        else
            brightRadioButton.setChecked(true);

        backgroundRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                blackTheme = (checkedId == R.id.radio_dark);
            }
        });

        // set initial states
        for (JsonElement e : sceneIdArray) {
            for (int i = 0; i < sceneGridView.getAdapter().getCount(); i++) {
                long item = sceneGridView.getItemIdAtPosition(i);
                if (item == e.getAsLong()) {
                    sceneGridView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.widget_configuration, menu);

        // Apply is enabled only when one of the two grids has a checked item.
        int sceneCheckedItemCount = this.sceneGridView.getCheckedItemCount();
        int switchCheckedItemCount = this.switchGridView.getCheckedItemCount();
        MenuItem applyMenuItem = menu.findItem(R.id.menu_apply);
        applyMenuItem.setEnabled(sceneCheckedItemCount + switchCheckedItemCount > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_apply) {
            // Marks the selection for saving; finish() performs the writes.
            this.shouldSave = true;
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        if (this.shouldSave) {
            String newEntity = null;
            long newItemId = 0;

            // getCheckedItemIds returns ids only because both adapters report stable ids; a
            // checked scene takes priority over a checked switch, and only the first id is used.
            long[] itemIds = sceneGridView.getCheckedItemIds();
            if (itemIds.length > 0) {
                newEntity = Entity.SCENE.getValue();
                newItemId = itemIds[0];
            } else {
                itemIds = switchGridView.getCheckedItemIds();
                if (itemIds.length > 0) {
                    newEntity = Entity.SWITCH.getValue();
                    newItemId = itemIds[0];
                }
            }

            if (newEntity != null) {
                getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_ENTITY_KEY + widgetId, newEntity).apply();
                getSharedPreferences(PREFS_NAME, 0).edit().putLong(PREF_ITEM_ID_KEY + widgetId, newItemId).apply();

                if (newEntity.equals(Entity.SWITCH.getValue())) {
                    Switch systemSwitch = ApplicationDataService.getInstance().getSwitchById(newItemId);
                    Gateway gateway = systemSwitch.getGateway();
                    // The address combines the gateway serial number and the switch address with
                    // ":::"; for serial S and address A it is stored as S:::A.
                    String address = gateway.getSerialNumber() + ":::" + systemSwitch.getAddress();
                    getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_ADDRESS + widgetId, address).apply();
                } else if (newEntity.equals(Entity.SCENE.getValue())) {
                    Scene scene = ApplicationDataService.getInstance().getSceneById(newItemId);
                    getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_TITLE + widgetId, scene.getTitle()).apply();
                }
            }

            // The theme is saved on apply even when no item was checked.
            getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_BLACK_THEME_KEY + widgetId, blackTheme).apply();
        }

        // Runs on every exit, saved or not, so all widgets redraw from the current preferences.
        ApplicationDataService.getInstance().updateAllWidgets();

        // With no calling activity (not started for a result), the user is sent to the home
        // screen; otherwise the host receives the widget id and OK only when the settings were
        // saved.
        if (getCallingActivity() == null) {
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        } else {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(shouldSave ? RESULT_OK : RESULT_CANCELED, resultValue);
        }

        super.finish();
    }

    /**
     * Prefers the existing service instance, creates one from the context when none exists, and
     * loads its data on first use.
     */
    private void initData(Context context) {
        dataService = ApplicationDataService.getInstance();

        if (dataService == null) {
            dataService = ApplicationDataService.getInstance(context);
        }

        if (!dataService.isLoaded()) {
            dataService.loadData();
        }
    }

    private void loadData() {
        initData(this);

        // Whether the demo site is offered depends on the app setting; the chosen list is sorted
        // in place by Site's natural order.
        if (SettingsManager.getInstance().isDemoSiteShown()) {
            allSites = dataService.getAvailableSites();
        } else {
            allSites = dataService.getRealSites();
        }

        Collections.sort(allSites);

        filteredScenes = new ArrayList<>();
        filteredSwitches = new ArrayList<>();
    }

    private void updateDisplayedScenes() {
        if (selectedSite != null) {
            // The visible scenes of the selected site replace the list, sorted by title ignoring
            // case; with no site the list is emptied.
            filteredScenes = dataService.getVisibleScenesForSite(selectedSite.getId());
            Collections.sort(filteredScenes, new Comparator<Scene>() {
                @Override
                public int compare(Scene lhs, Scene rhs) {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });
        } else {
            filteredScenes.clear();
        }

        // Positions change with the new list, so old checked positions are dropped before the
        // adapter is told to redraw.
        sceneGridView.clearChoices();
        BaseAdapter adapter = (BaseAdapter) this.sceneGridView.getAdapter();
        adapter.notifyDataSetChanged();

        getSupportActionBar().invalidateOptionsMenu();
        // An empty list hides the grid and shows the empty-state label instead.
        findViewById(R.id.widget_scene_grid).setVisibility(filteredScenes.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.scene_list_empty).setVisibility(filteredScenes.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void updateDisplayedSwitches() {
        // Cleared in place because the adapter reads this same list object.
        this.filteredSwitches.clear();

        if (selectedSite != null) {
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(selectedSite);

            Collections.sort(switches, new Comparator<Switch>() {
                @Override
                public int compare(Switch lhs, Switch rhs) {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });

            for (Switch aSwitch : switches) {
                // Only switch types 1 through 6 are offered; switches of any other type are left
                // out of the grid.
                if (aSwitch.getType() == 1 || aSwitch.getType() == 2 || aSwitch.getType() == 3 || aSwitch.getType() == 4 || aSwitch.getType() == 5 || aSwitch.getType() == 6)
                {
                    this.filteredSwitches.add(aSwitch);
                }
            }
        }

        switchGridView.clearChoices();
        BaseAdapter adapter = (BaseAdapter) this.switchGridView.getAdapter();
        adapter.notifyDataSetChanged();

        getSupportActionBar().invalidateOptionsMenu();
        findViewById(R.id.widget_switch_grid).setVisibility(filteredSwitches.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.switch_list_empty).setVisibility(filteredSwitches.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads filteredScenes directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class WidgetSceneGridAdapter extends BaseAdapter {
        private Context context;

        public WidgetSceneGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filteredScenes.size();
        }

        @Override
        public Object getItem(int i) {
            // Positions beyond the list give null, and getItemId then returns 0.
            if (i < filteredScenes.size()) {
                return filteredScenes.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            Scene scene = (Scene) getItem(i);
            if (scene != null) {
                return scene.getId();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = View.inflate(context, R.layout.scene_app_widget_configure_item, null);
            } else {
                view = convertView;
            }

            Scene scene = (Scene) getItem(position);

            // The item layout's root must be a SceneAppWidgetItem for this cast to work; update()
            // applies symbol and title after they are set.
            SceneAppWidgetItem item = (SceneAppWidgetItem) view;
            item.setSymbol(scene.getSymbol());
            item.setTitle(scene.getTitle());

            item.update();

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Same pattern as the scene adapter, backed by filteredSwitches and the same item layout.
     */
    private class WidgetSwitchGridAdapter extends BaseAdapter {
        private Context context;

        public WidgetSwitchGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filteredSwitches.size();
        }

        @Override
        public Object getItem(int i) {
            if (i < filteredSwitches.size()) {
                return filteredSwitches.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            Switch consumerSwitch = (Switch) getItem(i);
            if (consumerSwitch != null) {
                return consumerSwitch.getId();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = View.inflate(context, R.layout.scene_app_widget_configure_item, null);
            } else {
                view = convertView;
            }

            Switch consumerSwitch = (Switch) getItem(position);

            SceneAppWidgetItem item = (SceneAppWidgetItem) view;
            item.setSymbol(consumerSwitch.getSymbol());
            item.setTitle(consumerSwitch.getTitle());

            item.update();

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
