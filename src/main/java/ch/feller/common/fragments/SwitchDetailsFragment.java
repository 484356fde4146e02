/*
 * Shows the details of one switch, opened either for the switch itself or for an action whose
 * object id points at a switch, and lets the user drive it or edit the action. onCreateView runs
 * initData, which resolves myAction and mySwitch, before initUi, which finds the views and then
 * sets up the pager and the fragment. initListItems attaches the listeners and sets every control
 * from the switch state; refreshData runs it again when the switch changes. The numeric switch
 * type picks the controls: 3 gets a horizontal seek bar, 5 and 6 a vertical seek bar plus a
 * four-button grid, 10 a climate button set, and 4 marks RGB. Seek bar listeners write the new
 * target into the shared mySwitch and push command 1000 through the synchronization manager, while
 * pager clicks, received only between onResume and onPause, rewrite the action's command.
 */
package ch.feller.common.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.GridButtonSetAdapter;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.InfoIconClickListener;
import ch.feller.common.listeners.ItemSavedCallback;
import ch.feller.common.listeners.switchRelated.BlindsButtonsSetButtonClickListener;
import ch.feller.common.listeners.switchRelated.FavoritesClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonLongClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonTouchListener;
import ch.feller.common.listeners.switchRelated.ItemChangedCallback;
import ch.feller.common.listeners.switchRelated.SeekBarListener;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.KnxViewUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.widget.WidgetDetailActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public class SwitchDetailsFragment extends CommonFragment {

    /**
     * Non-null only when the fragment was opened for an action entity; many branches below test it
     * to choose between editing an action and controlling the switch live.
     */
    protected Action myAction;
    /**
     * The switch on display, which for an action is the switch named by the action's object id;
     * the seek bar listeners change its target value in place, so every later read sees the user's
     * latest choice.
     */
    protected Switch mySwitch;
    protected ToggleFunctionButton addToFavorites;
    protected ScrollView scrollView;
    /**
     * Filled in initUi with the on and off view ids swapped when isZeptrion holds, so under
     * Zeptrion this field holds the view whose id is off.
     */
    protected ToggleFunctionButton onButton;
    protected ToggleFunctionButton offButton;
    protected ToggleFunctionButton auto;
    protected ToggleFunctionButton increaseTemperature;
    protected ToggleFunctionButton decreaseTemperature;
    /**
     * Filled with its four buttons only on the first blinds setup; later calls find the adapter
     * already set and only refresh icons.
     */
    private GridView fourButtonsSet;
    protected ToggleFunctionButton blinds1;
    protected ToggleFunctionButton blinds2;
    protected ToggleFunctionButton blinds3;
    protected ToggleFunctionButton blinds4;
    /**
     * Used only for type 3 outside Zeptrion; it is hidden for every other case.
     */
    protected SeekBar seekBar;
    /**
     * Used only for types 5 and 6 outside Zeptrion; the layout may lack it, so every use checks
     * for null first.
     */
    private SeekBar verticalSeekBar;
    protected TextView targetValuePercentage;
    protected TextView targetValuePercentage2;
    protected TextView targetValuePercentage3;
    protected TextView labelActual;
    protected TextView labelTargeted;
    private ImageView bigIcon;
    private RelativeLayout baseButtonsSet;
    private RelativeLayout climateButtonsSet;
    /**
     * True when the switch type is 4; the progress and the initial seek bar value are then read
     * from the RGB switch value instead of the target value.
     */
    protected boolean isRGB;
    /**
     * Created once and reused each time the horizontal seek bar is reset.
     */
    private SwitchSeekBarListener switchSeekBarListener;
    /**
     * Replaced with a new instance on every setVerticalSeekBar call; the blinds callback and the
     * drag handler reattach whichever instance is current after a programmatic progress change.
     */
    private SwitchVerticalSeekBarListener verticalSeekBarListener;
    private RelativeLayout mainContainer;

    /**
     * Reads the int extra "command", which is 0 by Bundle.getInt's default when the key is absent,
     * and passes it on; the command only changes anything when an action is being edited.
     */
    private BroadcastReceiver pagerClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getExtras().getInt("command");
            updateActionWithCommand(command);
        }
    };

    /**
     * initData must run before initUi because every UI setup step reads mySwitch. The info button
     * is shown only under Zeptrion and only when the pager settings already hold at least one
     * section, and its click target names the action view or the switch view depending on
     * myAction.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_show_switch_details, container, false);
        initData();
        initUi();
        if (CommonApplication.isZeptrion() && pagerSettings.getAsJsonArray("sections").size() > 0) {
            View view = rootView.findViewById(R.id.info_button_container);
            if (myAction != null) {
                view.findViewById(R.id.info_icon).setOnClickListener(new InfoIconClickListener(this, "showInfoActionDetailView"));
            } else {
                view.findViewById(R.id.info_icon).setOnClickListener(new InfoIconClickListener(this, "showInfoSwitchDetailView"));
            }
            view.setVisibility(View.VISIBLE);
            // Drops the container's bottom padding once the info button container takes the space
            // below it.
            mainContainer.setPadding(mainContainer.getPaddingLeft(), mainContainer.getPaddingTop(), mainContainer.getPaddingRight(), 0);
            if (myAction != null) {
                rootView.findViewById(R.id.info_action_text).setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Always hides edit; apply appears only outside Zeptrion while an action is being edited, and
     * the null check covers menus that have no apply item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_edit);
        item.setVisible(false);
        boolean visible = !CommonApplication.isZeptrion() && myAction != null;
        MenuItem applyItem = menu.findItem(R.id.menu_apply);
        if (applyItem != null) {
            applyItem.setVisible(visible);
            applyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    private float getRgbSwitchValue() {
        return mySwitch.getRgbSwitchValue();
    }

    protected float getTargetValue() {
        return mySwitch.getTargetValue();
    }

    protected float getTargetValue2() {
        return mySwitch.getTargetValue2();
    }

    /**
     * Picks the data source from the tag's entity: an action loads the action and then its switch,
     * a switch loads the switch directly, and any other entity leaves mySwitch null and isRGB
     * false.
     */
    protected void initData() {
        // check if this fragment was opened for an action
        if (clickableItemTag.getEntity().equals(Entity.ACTION_OBJECT.getValue())) {
            myAction = ApplicationDataService.getInstance().getActionById(clickableItemTag.getItemId());
            mySwitch = ApplicationDataService.getInstance().getSwitchById(myAction.getActionObjectId());
        } else if (clickableItemTag.getEntity().equals(Entity.SWITCH.getValue())) {
            mySwitch = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());
        }
        isRGB = mySwitch != null && mySwitch.getType() == 4;
    }

    protected void initUi() {
        scrollView = (ScrollView) rootView.findViewById(R.id.detail_scroll_view);
        mainContainer = (RelativeLayout) rootView.findViewById(R.id.mainContainer);
        // The listener does nothing, but setting one makes the container clickable, so taps on its
        // empty area are consumed by it and do not pass to views beneath.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        addToFavorites = (ToggleFunctionButton) rootView.findViewById(R.id.addToFavorites);
        onButton = (ToggleFunctionButton) rootView.findViewById(CommonApplication.isZeptrion() ? R.id.off : R.id.on);
        offButton = (ToggleFunctionButton) rootView.findViewById(CommonApplication.isZeptrion() ? R.id.on : R.id.off);
        auto = (ToggleFunctionButton) rootView.findViewById(R.id.auto);

        increaseTemperature = (ToggleFunctionButton) rootView.findViewById(R.id.increaseTemperature);
        decreaseTemperature = (ToggleFunctionButton) rootView.findViewById(R.id.decreaseTemperature);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        verticalSeekBar = (SeekBar) rootView.findViewById(R.id.vertical_seek_bar);
        targetValuePercentage = (TextView) rootView.findViewById(R.id.targetValuePercentage);
        targetValuePercentage2 = (TextView) rootView.findViewById(R.id.targetValuePercentage2);
        targetValuePercentage3 = (TextView) rootView.findViewById(R.id.targetValuePercentage3);
        labelActual = (TextView) rootView.findViewById(R.id.labelActual);
        labelTargeted = (TextView) rootView.findViewById(R.id.labelTargeted);
        bigIcon = (ImageView) rootView.findViewById(R.id.big_icon);

        baseButtonsSet = (RelativeLayout) rootView.findViewById(R.id.baseButtonsSet);
        climateButtonsSet = (RelativeLayout) rootView.findViewById(R.id.climateButtonsSet);
        fourButtonsSet = (GridView) rootView.findViewById(R.id.fourButtonsSet);

        // Fonts are applied first, then the pager components, with initFragment called last.
        setFonts();
        initPagerInterfaceComponents();
        initFragment();
    }

    private void setFonts() {
        Typeface tf = GraphicsUtils.getLightFont(getMainActivity());
        GraphicsUtils.assignFont(targetValuePercentage, tf);
        GraphicsUtils.assignFont(targetValuePercentage2, tf);
        GraphicsUtils.assignFont(targetValuePercentage3, tf);
        GraphicsUtils.assignFont(labelActual, tf);
        GraphicsUtils.assignFont(labelTargeted, tf);
    }

    /**
     * Also reached through refreshData, so listeners are attached again and every control is
     * recomputed from the current switch state on each refresh.
     */
    @Override
    public void initListItems() {
        setEventListeners();
        setUiInitialStates();
    }

    /**
     * Order matters only in that the seek bars read the same switch values the percentage labels
     * use; labelActual is shown only for type 10.
     */
    protected void setUiInitialStates() {
        setFavoritesIcon();
        KnxViewUtils.setOnOffIcon(onButton, offButton, auto, mySwitch);
        setTargetValueInitialPercentage();
        setSeekBarInitialState();
        setBigIconInitialState();
        setButtonsSet();
        if (labelActual != null) {
            labelActual.setVisibility(mySwitch.getType() == 10 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Types 5 and 6 swap the base buttons for the blinds grid and type 10 swaps them for the
     * climate set; any other type leaves the base set as laid out.
     */
    public void setButtonsSet() {
        if (mySwitch.getType() == 5
                || mySwitch.getType() == 6) {
            setBlindsButtonSetInitialState();
        }
        if (mySwitch.getType() == 10) {
            setClimateButtonSetInitialState();
        }
    }

    /**
     * The grid is built only when it has no adapter yet, so a refresh keeps the existing four
     * buttons and only updates their icons at the end.
     */
    private void setBlindsButtonSetInitialState() {
        baseButtonsSet.setVisibility(View.GONE);
        fourButtonsSet.setVisibility(View.VISIBLE);
        if (fourButtonsSet.getAdapter() == null) {
            LayoutInflater inflater = LayoutInflater.from(getMainActivity());

            List<View> buttonSet = new ArrayList<>();

            blinds1 = (ToggleFunctionButton) inflater.inflate(R.layout.toggle_function_button, null);
            blinds2 = (ToggleFunctionButton) inflater.inflate(R.layout.toggle_function_button, null);
            blinds3 = (ToggleFunctionButton) inflater.inflate(R.layout.toggle_function_button, null);
            blinds4 = (ToggleFunctionButton) inflater.inflate(R.layout.toggle_function_button, null);

            ViewUtils.setButtonLayoutParams(blinds1, getMainActivity());
            ViewUtils.setButtonLayoutParams(blinds2, getMainActivity());
            ViewUtils.setButtonLayoutParams(blinds3, getMainActivity());
            ViewUtils.setButtonLayoutParams(blinds4, getMainActivity());

            // Each button gets an identically built listener, so the tag set here is what tells
            // them apart; the grid lists blinds1 to blinds4 in that order, which under Zeptrion
            // carries tags 1, 3, 4, 2 and otherwise 1, 4, 3, 2.
            if (CommonApplication.isZeptrion()) {
                blinds1.setTag(1);
                blinds2.setTag(3);
                blinds3.setTag(4);
                blinds4.setTag(2);
                // The buttons given an icon with state 0 here never change; the other two get
                // their icons, with a moving state, from setBlindsIcons.
                blinds1.setIcon("1616_Endlage_Oben", 0);
                blinds4.setIcon("1617_Endlage_Unten", 0);
            } else {
                blinds1.setTag(1);
                blinds2.setTag(4);
                blinds3.setTag(3);
                blinds4.setTag(2);
                blinds2.setIcon("1433_Pfeil_Ab", 0);
                blinds3.setIcon("1432_Pfeil_Auf", 0);
            }

            setBlindsClickListener();

            buttonSet.add(blinds1);
            buttonSet.add(blinds2);
            buttonSet.add(blinds3);
            buttonSet.add(blinds4);

            GridButtonSetAdapter adapter = new GridButtonSetAdapter(buttonSet);
            fourButtonsSet.setAdapter(adapter);
        }
        setBlindsIcons();
    }

    /**
     * Hides the base set and shows the climate set; the plus and minus buttons are offered only
     * when the switch allows temperature editing and no action is being edited, and INVISIBLE
     * keeps their layout space when hidden.
     */
    private void setClimateButtonSetInitialState() {
        baseButtonsSet.setVisibility(View.GONE);
        climateButtonsSet.setVisibility(View.VISIBLE);
        if (mySwitch.canEditTemperature() && myAction == null) {
            increaseTemperature.setVisibility(View.VISIBLE);
            decreaseTemperature.setVisibility(View.VISIBLE);

            increaseTemperature.setIcon("1403_Plus", 0);
            decreaseTemperature.setIcon("1404_Minus", 0);

            // Both buttons share one listener class, differing only in the final flag, and the
            // callback redraws the displayed temperature after a change is saved.
            increaseTemperature.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(mySwitch.getId(), this, new IncreasedDecreasedSwitchValue(), true));
            decreaseTemperature.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(mySwitch.getId(), this, new IncreasedDecreasedSwitchValue(), false));
        } else {
            increaseTemperature.setVisibility(View.INVISIBLE);
            decreaseTemperature.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only outside Zeptrion does a save callback exist; under Zeptrion the four listeners receive
     * null.
     */
    private void setBlindsClickListener() {
        ItemSavedCallback itemSavedCallback = null;
        if (!CommonApplication.isZeptrion()) {
            itemSavedCallback = new ItemSavedCallback() {
                @Override
                public void onDataSaved() {
                    // The listener is detached while the progress is set so this programmatic
                    // change does not run the drag handler, then the current listener is put back.
                    verticalSeekBar.setOnSeekBarChangeListener(null);
                    verticalSeekBar.setProgress((int) (getTargetValue() * 100));
                    verticalSeekBar.setOnSeekBarChangeListener(verticalSeekBarListener);
                    // The label shows the switch position scaled by the multiplier of 100, for
                    // example a position of 0.42 gives "42" followed by the switch's unit.
                    String percentageText = (int) (mySwitch.getPosition() * getProgressMultiplicationValue()) + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
                    targetValuePercentage.setText(percentageText);
                }
            };
        }
        blinds1.setOnTouchListener(new BlindsButtonsSetButtonClickListener(mySwitch.getId(), this, itemSavedCallback));
        blinds2.setOnTouchListener(new BlindsButtonsSetButtonClickListener(mySwitch.getId(), this, itemSavedCallback));
        blinds3.setOnTouchListener(new BlindsButtonsSetButtonClickListener(mySwitch.getId(), this, itemSavedCallback));
        blinds4.setOnTouchListener(new BlindsButtonsSetButtonClickListener(mySwitch.getId(), this, itemSavedCallback));
    }

    /**
     * The direction icons switch to state 1 while the switch is moving that way and back to 0
     * otherwise; which buttons carry them depends on isZeptrion, matching the static icons set in
     * setBlindsButtonSetInitialState.
     */
    private void setBlindsIcons() {
        if (CommonApplication.isZeptrion()) {
            blinds2.setIcon("1432_Pfeil_Auf", mySwitch.isMovingUp() ? 1 : 0);
            blinds3.setIcon("1433_Pfeil_Ab", mySwitch.isMovingDown() ? 1 : 0);
        } else {
            blinds1.setIcon("1617_Endlage_Unten", mySwitch.isMovingDown() ? 1 : 0);
            blinds4.setIcon("1616_Endlage_Oben", mySwitch.isMovingUp() ? 1 : 0);
        }
    }

    private void setBigIconInitialState() {
        if (bigIcon != null) {
            setBigIcon(mySwitch);
        }
    }

    /**
     * Types 5, 6 and 10 always use the red icon set; any other type is red only while its target
     * value is above 0, so a type 3 switch at target 0 shows gray.
     */
    private void setBigIcon(Switch mySwitch) {
        String iconColor;
        if (mySwitch.getTargetValue() > 0 || mySwitch.getType() == 5 || mySwitch.getType() == 6 || mySwitch.getType() == 10) {
            iconColor = "icons_large_red";
        } else {
            iconColor = "icons_large_gray";
        }
        bigIcon.setImageBitmap(GraphicsUtils.getIconBitmapFromAsset(iconColor, mySwitch.getSymbol(), getMainActivity()));
    }

    /**
     * Sets visibility and text of the three value labels per type: the third label is only for
     * type 10, the second only for RGB, and the main one shows the rounded progress from
     * getProgress plus the unit.
     */
    protected void setTargetValueInitialPercentage() {

        if (targetValuePercentage3 != null) {
            if (mySwitch.getType() == 10) {
                targetValuePercentage3.setVisibility(View.VISIBLE);
            } else {
                targetValuePercentage3.setVisibility(View.INVISIBLE);
            }
        }


        if (targetValuePercentage2 != null) {
            if (isRGB) {
                targetValuePercentage2.setText(getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit());
            } else {
                targetValuePercentage2.setVisibility(View.GONE);
            }
        }

        if (targetValuePercentage != null) {
            if (!CommonApplication.isZeptrion() && mySwitch.getType() == 3) {
                targetValuePercentage.setText(getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit());
                targetValuePercentage.setVisibility(View.VISIBLE);
            } else if (mySwitch.getType() == 10) {
                if (myAction == null) {
                    targetValuePercentage.setText(getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit());
                    targetValuePercentage.setVisibility(View.VISIBLE);
                } else {
                    targetValuePercentage.setVisibility(View.GONE);
                    targetValuePercentage.setText(getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit());
                    targetValuePercentage.setVisibility(View.VISIBLE);
                    labelTargeted.setVisibility(View.GONE);
                }
            } else {
                // Outside Zeptrion, blinds types show the percentage only while the switch is not
                // moving.
                if (!CommonApplication.isZeptrion() && (mySwitch.getType() == 5 || mySwitch.getType() == 6)) {
                    targetValuePercentage.setText(getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit());
                    targetValuePercentage.setVisibility(mySwitch.isMoving() ? View.INVISIBLE : View.VISIBLE);
                } else {
                    targetValuePercentage.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (mySwitch.getType() == 10) {
            setClimateTargetTemperature();
        }
    }

    /**
     * Float.MAX_VALUE marks that no value is known yet. With a multiplier of 1 for type 10, the
     * float is printed unrounded, for example 21.5 becomes "21.5" plus the unit; the null checks
     * keep a missing activity, service, type table, unit or label from stopping the call.
     */
    private void setClimateTargetTemperature() {
        if (mySwitch.getDisplayedValue() != Float.MAX_VALUE) { //do not display before a first value is known
            float displayedTemperature = mySwitch.getDisplayedValue() * getProgressMultiplicationValue();
            if (getMainActivity() != null && ApplicationDataService.getInstance() != null && ApplicationDataService.getInstance().getSwitchTypesKnx() != null
                    && ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch) != null && targetValuePercentage3 != null) {
                targetValuePercentage3.setText(displayedTemperature + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit());
            }
        }
    }

    /**
     * Both seek bars get the same starting progress, for example a target value of 0.37 and a
     * multiplier of 100 give 37; each setter then decides whether its bar is shown at all.
     */
    protected void setSeekBarInitialState() {
        int progress = (int) (getInitialProgress() * getProgressMultiplicationValue());
        setHorizontalSeekBar(progress);
        this.setVerticalSeekBar(progress);
    }

    /**
     * The listener is removed around setProgress so the initial value is not pushed to the device
     * as if the user had dragged the bar.
     */
    protected void setHorizontalSeekBar(int progress) {
        if (!CommonApplication.isZeptrion() && mySwitch.getType() == 3) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(progress);
            if (switchSeekBarListener == null) {
                switchSeekBarListener = new SwitchSeekBarListener();
            }
            seekBar.setOnSeekBarChangeListener(switchSeekBarListener);
        } else {
            seekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the horizontal bar, the listener is attached after setProgress, so the new listener
     * is not yet in place when the initial progress is set.
     */
    private void setVerticalSeekBar(int progress) {
        if (verticalSeekBar != null) {
            if (!CommonApplication.isZeptrion() && (mySwitch.getType() == 5 || mySwitch.getType() == 6)) {
                verticalSeekBar.setProgress(progress);
                verticalSeekBar.invalidate();
                verticalSeekBarListener = new SwitchVerticalSeekBarListener();
                verticalSeekBar.setOnSeekBarChangeListener(verticalSeekBarListener);
            } else {
                verticalSeekBar.setVisibility(View.GONE);
            }
        }
    }

    private float getInitialProgress() {
        return isRGB ? getRgbSwitchValue() : getTargetValue();
    }

    /**
     * Rounds the relevant value times the multiplier: RGB uses the RGB switch value, types 5, 6
     * and 10 use the position, every other type uses the target value. For example a position of
     * 0.42 on a blinds switch gives 42, while a type 10 position of 21.6 gives 22.
     */
    protected int getProgress() {
        int multiplicationValue = getProgressMultiplicationValue();
        int progress;
        if (isRGB) {
            progress = Math.round(multiplicationValue * getRgbSwitchValue());
        } else if (mySwitch.getType() == 10) {
            progress = (int) Math.round(mySwitch.getPosition() * multiplicationValue);
        } else if (mySwitch.getType() == 5 || mySwitch.getType() == 6) {
            progress = (int) Math.round(mySwitch.getPosition() * multiplicationValue);
        } else {
            progress = Math.round(multiplicationValue * getTargetValue());
        }
        return progress;
    }

    /**
     * Type 10 values are shown as they are, every other type is stored as a fraction and shown as
     * a percentage.
     */
    private int getProgressMultiplicationValue() {
        return mySwitch.getType() == 10 ? 1 : 100;
    }

    /**
     * The tags 3, 4 and 5 distinguish on, off and auto for listeners that are otherwise built the
     * same way; the on and off buttons each get click, long click and touch listeners, the touch
     * listener without a callback, and auto is optional in the layout.
     */
    protected void setEventListeners() {
        final long switchId = mySwitch.getId();

        addToFavorites.setOnTouchListener(new FavoritesClickListener(mySwitch));

        onButton.setTag(3);
        onButton.setOnClickListener(new IncreaseDecreaseButtonClickListener(switchId));
        onButton.setOnLongClickListener(new IncreaseDecreaseButtonLongClickListener(switchId, this));
        onButton.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(mySwitch.getId(), this, null, false));

        offButton.setTag(4);
        offButton.setOnClickListener(new IncreaseDecreaseButtonClickListener(switchId));
        offButton.setOnLongClickListener(new IncreaseDecreaseButtonLongClickListener(switchId, this));
        offButton.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(mySwitch.getId(), this, null, false));

        if (auto != null) {
            auto.setTag(5);
            auto.setOnClickListener(new IncreaseDecreaseButtonClickListener(mySwitch.getId()));
        }
    }

    /**
     * The favorites button is hidden inside the widget detail activity; otherwise the icon state
     * is 1 for a favorite and 0 for anything else.
     */
    protected void setFavoritesIcon() {
        if (getMainActivity() instanceof WidgetDetailActivity) {
            addToFavorites.setVisibility(View.GONE);
        } else if (mySwitch.isFavorite()) {
            addToFavorites.setIcon("1656_Favoriten", 1);
        } else {
            addToFavorites.setIcon("1656_Favoriten", 0);
        }
    }

    /**
     * For a Zeptrion action the pager gets one centered section built from the type's
     * SceneCommands, with each scene's selected flag set when its command equals the action's, for
     * example commands 1, 2 and 3 with action command 2 give false, true, false. Otherwise the
     * type's DetailScenes sections are appended, each JSON object marked centered. In both cases a
     * switches array with this single switch id is added.
     */
    @Override
    public void initPagerSettings() {
        JsonArray availableRelations = null;
        if (myAction != null && CommonApplication.isZeptrion()) {
            availableRelations = new JsonArray();
            JsonArray scenes = JsonUtils.settingsForFunctionTypes(mySwitch.getType()).getAsJsonArray("SceneCommands");
            if (scenes != null) {
                for (JsonElement scene : scenes) {
                    JsonObject sceneObj = scene.getAsJsonObject();
                    sceneObj.add("selected", new JsonPrimitive(sceneObj.get("command").getAsInt() == myAction.getCommand()));
                }
                JsonObject obj = new JsonObject();
                obj.add("items", scenes);
                obj.add("center", new JsonPrimitive(true));
                availableRelations.add(obj);
            }
        } else {
            JsonObject settings = JsonUtils.settingsForFunctionTypes(mySwitch.getType());
            if (settings != null) {
                availableRelations = settings.getAsJsonArray("DetailScenes");
                if (availableRelations != null) {
                    // center the sections of the standard pages
                    for (JsonElement section : availableRelations) {
                        if (section instanceof JsonObject) {
                            JsonObject obj = (JsonObject) section;
                            obj.add("center", new JsonPrimitive(true));
                        }
                    }
                }
            }
        }
        if (availableRelations != null) {
            pagerSettings.getAsJsonArray("sections").addAll(availableRelations);
        }
        JsonArray switches = new JsonArray();
        JsonObject switch1 = new JsonObject();
        switch1.add("switchId", new JsonPrimitive(mySwitch.getId()));
        switches.add(switch1);
        pagerSettings.add("switches", switches);
        // fillOnSelection is set only in the Zeptrion action case, the same case that builds the
        // selectable scene section.
        if (CommonApplication.isZeptrion() && myAction != null) {
            pagerSettings.add("fillOnSelection", new JsonPrimitive(true));
        }
    }

    /**
     * Does nothing unless an action is being edited. It saves the new command, then walks every
     * section's items, which it expects to be present, and recomputes the selected flag only on
     * scenes that already carry one.
     */
    private void updateActionWithCommand(int command) {
        if (myAction != null) {
            myAction.setCommand(command);
            ApplicationDataService.getInstance().updateAction(myAction);
            JsonArray sections = pagerSettings.getAsJsonArray("sections");
            for (JsonElement sectionElem : sections) {
                JsonArray items = sectionElem.getAsJsonObject().getAsJsonArray("items");
                for (JsonElement scene : items) {
                    JsonObject sceneObj = scene.getAsJsonObject();
                    if (sceneObj.has("selected")) {
                        sceneObj.add("selected", new JsonPrimitive(sceneObj.get("command").getAsInt() == myAction.getCommand()));
                    }
                }
            }
            // The change is announced for the action's scene entity, not the switch, and the pager
            // is redrawn afterwards so the new selection shows.
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCENE.getValue(), myAction.getSceneId(), getMainActivity());
            setScenes();
        }
    }

    /**
     * Reacts only to switch events for this switch id or for id 0; for RGB the second target value
     * is reset to Float.MAX_VALUE before every control is rebuilt from the switch.
     */
    @Override
    public void refreshData(String entityName, long entityId) {
        if (entityName != null && entityName.equals(Entity.SWITCH.getValue()) && (mySwitch.getId() == entityId || entityId == 0)) {
            if(isRGB) {
                mySwitch.setTargetValue2(Float.MAX_VALUE);
            }
            initListItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCallbacks();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterCallbacks();
    }

    /**
     * Paired with unregisterCallbacks in onPause, so pager clicks are only received while the
     * fragment is resumed.
     */
    private void registerCallbacks() {
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(pagerClickedReceiver,
                new IntentFilter("ch.feller.common.onPagerClicked"));
    }

    private void unregisterCallbacks() {
        LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(pagerClickedReceiver);
    }

    /**
     * When editing an action, copies the switch's current target values and id into it, saves it
     * and announces the change for its scene; the screen is closed in every case.
     */
    @Override
    public void handleApply() {
        ApplicationDataService service = ApplicationDataService.getInstance();
        if (myAction != null) {
            myAction.setActionObjectId(mySwitch.getId());
            myAction.setTargetValue2(mySwitch.getTargetValue2());
            myAction.setTargetValue(mySwitch.getTargetValue());
            service.updateAction(myAction);
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCENE.getValue(), myAction.getSceneId(), getMainActivity());
        }
        getMainActivity().onBackPressed();

    }

    /**
     * Handles drags on the vertical blinds bar. The second callback stops the enclosing ScrollView
     * from taking the touch, the first hands it back and then decides from the new progress
     * whether the blinds get a new target.
     */
    private class SwitchVerticalSeekBarListener extends SeekBarListener {
        private SwitchVerticalSeekBarListener() {
            super(new ItemChangedCallback() {
                      @Override
                      public void onItemChanged() {
                          Switch mySwitch = SwitchDetailsFragment.this.mySwitch;
                          scrollView.requestDisallowInterceptTouchEvent(false);
                          // The bar works in whole percent while the switch stores fractions, so
                          // 63 becomes 0.63.
                          float newPosition = (float) (verticalSeekBar.getProgress() / 100.0);

                          int targetValue = Math.round(mySwitch.getTargetValue() * 100); // old target position value
                          int newValue = Math.round(newPosition * 100);  // new target position value
                          int roundedPosition = Math.round(mySwitch.getTargetValue2() * 100);  // calculated actual position value

                          // adjust the values near the fixed positions 0, 50, 75 and 100
                          if (Math.abs(0 - roundedPosition) <= 2 && newValue > 0) {
                              // Near the fixed positions the old target or the new value is
                              // shifted so the closeness check below gives a different result. For
                              // example with the actual position at 50, an old target of 0 and a
                              // drag to 0, the plain difference of 0 would be ignored, but
                              // newValue becomes 4 and the move is sent.
                              targetValue += 10;
                          }

                          if (Math.abs(50 - roundedPosition) <= 2) {
                              if (newValue == 0) {
                                  newValue += 4;
                              } else {
                                  targetValue += 5;
                              }
                          }

                          if (Math.abs(75 - roundedPosition) <= 2) {
                              if (newValue == 0) {
                                  newValue += 7;
                              } else {
                                  targetValue += 2;
                              }
                          }

                          if (Math.abs(100 - roundedPosition) <= 2 && newValue == 0) {
                              newValue += 9;
                          }

                          // For example an actual position of 50, an old target of 50 and a new
                          // value of 52 give a target of 55 and a difference of 3, so the move is
                          // kept, where without the shift 2 would have been dropped.
                          int difference = Math.abs(targetValue - newValue);
                          boolean savePositionAndSendCommand = true;

                          if (difference <= 2) { // too close to the current target: reset the seek bar and send nothing
                              verticalSeekBar.setOnSeekBarChangeListener(null);
                              verticalSeekBar.setProgress(Math.round(mySwitch.getTargetValue() * 100));
                              verticalSeekBar.setOnSeekBarChangeListener(verticalSeekBarListener);
                              savePositionAndSendCommand = false;
                          }

                          if (savePositionAndSendCommand) {

                              // The new target is stored on the switch even when no command can be
                              // sent because the switch is not ready.
                              mySwitch.setTargetValue(newPosition);

                              String percentageText = verticalSeekBar.getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
                              targetValuePercentage.setText(percentageText);

                              // A command is pushed only for types 5 and 6 and only when the
                              // synchronization manager reports the switch ready; it is a fresh
                              // action carrying just the switch id, the target value and command
                              // 1000, and the percentage is hidden while it runs.
                              if ((mySwitch.getType() == 5 || mySwitch.getType() == 6) && CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(mySwitch.getId())) {
                                  targetValuePercentage.setVisibility(View.INVISIBLE);
                                  Action action = new Action();
                                  action.setActionObjectId(mySwitch.getId());
                                  action.setTargetValue(mySwitch.getTargetValue());
                                  action.setCommand(1000);

                                  CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                              }
                              setBigIcon(mySwitch);
                              setBlindsIcons();
                          }
                      }
                  },

                    new ItemChangedCallback() {
                        @Override
                        public void onItemChanged() {
                            scrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    });
        }
    }

    /**
     * Handles drags on the horizontal type 3 bar. The second callback turns the progress into a
     * target fraction, for example 64 into 0.64 and the text "64" plus the unit, and pushes
     * command 1000 only when the switch is ready; the first refreshes the on, off and big icons
     * and pushes the switch again without that readiness check.
     */
    protected class SwitchSeekBarListener extends SeekBarListener {

        private SwitchSeekBarListener() {
            super(new ItemChangedCallback() {
                      @Override
                      public void onItemChanged() {
                          Switch mySwitch = SwitchDetailsFragment.this.mySwitch;
                          KnxViewUtils.setOnOffIcon(onButton, offButton, auto, mySwitch);
                          setBigIcon(mySwitch);
                          mySwitch.setCommand(1000);
                          CommonApplication.getInstance().getSynchronizationManager().pushCommand(mySwitch);
                      }
                  },

                    new ItemChangedCallback() {
                        @Override
                        public void onItemChanged() {
                            mySwitch.setTargetValue((float) (seekBar.getProgress() / 100.0));
                            String percentageText = getProgress() + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
                            targetValuePercentage.setText(percentageText);

                            if (CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(mySwitch.getId())) {
                                mySwitch.setCommand(1000);
                                CommonApplication.getInstance().getSynchronizationManager().pushCommand(mySwitch);
                            }
                        }
                    });
        }
    }

    /**
     * Passed to the temperature buttons so that after a saved change the displayed climate value
     * is redrawn from the switch.
     */
    private class IncreasedDecreasedSwitchValue implements ItemSavedCallback {

        @Override
        public void onDataSaved() {
            setClimateTargetTemperature();
        }
    }
}
