/*
 * Shows a list of switches, optionally grouped under room or gateway header rows, and turns the
 * user's picks into scene actions, favourites or scheduler actions. Items come from
 * identifierHelper and are regrouped by setListItems according to the "sectionNameKeyPath" setting
 * of the tag's view identifier. setAdapter then binds them to the pull-to-refresh list in one of
 * two modes: navigation on click, or multi-select. handleApply and saveSchedulerSwitches read the
 * checked positions back against listItems, so the list and listItems must stay index-aligned. The
 * refreshData overloads reload or patch rows and keep the "switches" id array in pagerSettings
 * current.
 */
package ch.feller.common.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.FunctionViewAdapter;
import ch.feller.common.components.PullRefreshContainerView;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.view.Info;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Relies on inherited state (clickableItemTag, bundleData, identifierHelper, identifierTagHelper,
 * pagerSettings, footerView, hasRefreshControl, rootView) besides the two fields below.
 */
public class SwitchListViewFragment extends CommonFragment {

	/**
	 * Flat row list given to the adapter; after grouping it interleaves header items (group title,
	 * no switch) with switch items, and index i here is the list position i used by isItemChecked.
	 */
	private ArrayList<CommonMenuItem> listItems;
	/**
	 * Created in setAdapter and reused by refreshData, which only swaps its items when it already
	 * exists.
	 */
	private FunctionViewAdapter adapter;

	//*****************************************************************************************************************************
	//Interface implementation
	//*****************************************************************************************************************************
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Items are reloaded only when bundleData is set; otherwise the current listItems are
	 * regrouped as they are, so they must already hold switch items.
	 */
	public void initListItems() {
		if (getMainActivity() == null) {
			return;
		}
		
		if (bundleData != null) {
			identifierHelper.loadListItems(clickableItemTag);
			listItems = identifierHelper.getListItems();
		}
		setListItems();

		String infoPush = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "infoPushIdentifier");
		// The old footer is removed before a new one is added so repeated calls never stack
		// footers; in edit mode or without an info identifier the footer is dropped and footerView
		// cleared, which lets checkChannelsWithUnknownType inflate its own.
		if (infoPush != null && ! isEditMode()){ 
			getPullToRefresh().removeFooterView(footerView);
			footerView = Info.getInfoView(this, infoPush);
			getPullToRefresh().addFooterView(footerView);
		}else {
			getPullToRefresh().removeFooterView(footerView);
			footerView = null;
		}
		//Set Adapter
		setAdapter();
		refreshStatusBar();
	}
	
	/**
	 * Builds a fresh adapter on every call, replacing any earlier one and its listeners.
	 */
	private void setAdapter() {
		adapter = new FunctionViewAdapter(this);
		adapter.setItems(listItems);
		
		//Selectmode can be set without editmode
		if (JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSimpleSelection")
				&& ! JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasApplyOnSelection")) {
			adapter.setSelectMode(true);
		}

		// Any exception while wiring the list is logged and swallowed, leaving the adapter field
		// assigned even if the list was not fully set up.
		try {
			getPullToRefresh().setAdapter(adapter);
			
            if (adapter.isSelectMode()){
            	getPullToRefresh().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            	// Initial checked states are copied from each item's isSelected flag by position,
            	// which holds because the adapter shows listItems in order.
            	for (int i = 0; i < listItems.size(); i++){
            		getPullToRefresh().setItemChecked(i, listItems.get(i).isSelected());
            	}
            }
            else {
            	getPullToRefresh().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
            	
			getPullToRefresh().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CommonMenuItem item = (CommonMenuItem) getPullToRefresh().getAdapter().getItem(position);
					// Choice mode decides what a tap means: with CHOICE_MODE_NONE it opens the
					// item's target, otherwise it toggles a checkbox.
					if (getPullToRefresh().getChoiceMode() == AbsListView.CHOICE_MODE_NONE){
						if (item != null) {
							// This local shadows the field of the same name; the field is still
							// used in the multi-select branch below.
							ClickableItemTag clickableItemTag;
							if (isEditMode()){
								clickableItemTag = identifierTagHelper.getEditIdentifierTag(item);								
							}else {
								clickableItemTag = identifierTagHelper.getIdentifierTag(item);
							}
							// isResumed guards against navigating from a tap delivered while the
							// fragment is no longer resumed.
							if (clickableItemTag != null && isResumed()) {
								ItemClickListener clickListener = new ItemClickListener(getMainActivity(), SwitchListViewFragment.this, false);
								clickListener.handleClickableItemTag(clickableItemTag);
							}
						}
					}
					else {
						// By the time onItemClick runs, the list has already toggled the row, so
						// isItemChecked is the new state; only a freshly checked row in a
						// scheduler list is tested, and any non-null message from ConditionsHelper
						// means the switch is rejected.
						if (clickableItemTag.getEntity().equals(Entity.SCHEDULER.getValue())
								&& getPullToRefresh().isItemChecked(position)
								&& (ConditionsHelper.messageWhenAddingSwitchToScheduler(item.getMySwitch(), ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId()), getMainActivity())) != null) {
							//Switch can't be added to this scheduler
							getPullToRefresh().setItemChecked(position, false);
							SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(item.getMySwitch().getTitle(), getString(R.string.str_add_scheduler_not_possible_s1s4), getString(R.string.str_ok));
							dialogFragment.show(SwitchListViewFragment.this.getFragmentManager(), "SimpleDialogFragment");											
						}
						// The apply button follows the total checked count, e.g. unchecking the
						// last checked row disables it.
						setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
			            //Adjust layout in checkbox mode
			            View checkmark = view.findViewById(R.id.checkmark);
			            if (checkmark != null){
			            	checkmark.setVisibility(getPullToRefresh().isItemChecked(position) ? View.VISIBLE : View.GONE);
			            }
			            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			            if (checkBox != null){
			            	checkBox.setVisibility(getPullToRefresh().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
			            	checkBox.setChecked(getPullToRefresh().isItemChecked(position));
			            }
					}
				}
			});
			
	        // Long press and touch release are only wired outside edit mode, so edit mode has no
	        // angle control handling.
	        if (! isEditMode()){
				getPullToRefresh().setOnTouchReleaseListener(new PullRefreshContainerView.OnTouchReleaseListener() {
					@Override
					public void onTouchRelease() {
						// Releasing the touch ends an active angle control and restores swipe
						// refresh to the fragment's hasRefreshControl setting.
						if (adapter.isAngleControlActive() == true) {
							adapter.turnOffAngleControler();
							getSwipeRefreshLayout().setEnabled(hasRefreshControl);
						}
					}
				});
				//LongClick on item
				getPullToRefresh().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		
		            @Override
		            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		            	CommonMenuItem item = (CommonMenuItem) getPullToRefresh().getAdapter().getItem(position);
		    			View.OnLongClickListener longClickListener = adapter.getLongClickListener(item);
		    			if (longClickListener != null){
		            		longClickListener.onLongClick(view);
		            	}
		    			// While angle control is active swipe refresh is turned off, and it stays
		    			// off until the touch release listener restores it.
		    			if (adapter.isAngleControlActive() == true) {
		    				getSwipeRefreshLayout().setEnabled(false);
		    			}
		                // Returning true marks the long press as consumed, so no ordinary item
		                // click follows it.
		                return true;
		            }
				});
	        }
		} catch (Exception e) {
			Log.e(CommonApplication.LOG_TAG, "Could not set up switch list adapter", e);
		}
	}

	//*****************************************************************************************************************************
	//Helpers
	//*****************************************************************************************************************************

	private void setListItems() {
		// Regroups listItems under header rows; with no site or no "sectionNameKeyPath", listItems
		// is left unchanged.
		String sectionNameKeyPath = JsonUtils.getStringProperty(getClickableItemTag().getViewIdentifier(), "sectionNameKeyPath");
		Site site = ApplicationDataService.getInstance().getActiveSite();
		// A tag for a "Site" entity takes that site in place of the active site.
		if (getClickableItemTag().getEntity().equals("Site")){
			site = ApplicationDataService.getInstance().getSiteById(getClickableItemTag().getItemId());
		}

		//Group items by room or gateway
		if (site != null && sectionNameKeyPath != null) {
			// Room grouping sorts by natural order for a ".order" suffix and by title for
			// ".title"; any other suffix keeps the order returned by the service.
			if (sectionNameKeyPath.startsWith("room.") || sectionNameKeyPath.startsWith("actionObject.room.")) {
				List<Room> rooms = ApplicationDataService.getInstance().getAccessibleRooms(site);
				if (sectionNameKeyPath.endsWith(".order") == true) {
					Collections.sort(rooms);
				}else if (sectionNameKeyPath.endsWith(".title") == true) {
					Collections.sort(rooms, new Comparator<Room>() {
						@Override
						public int compare(Room lhs, Room rhs) {
							return lhs.getTitle().compareTo(rhs.getTitle());
						}
					});
				}
				// Example: rooms A with two switches, B with none and C with one give [A header,
				// s1, s2, C header, s3]; B's header is removed and s3 is marked single.
				ArrayList<CommonMenuItem> listItemsNew = new ArrayList<>();
				for (Room room : rooms) {
					CommonMenuItem item = new CommonMenuItem();
					item.setGroupTitle(room.getTitle());
					item.setLayoutId(R.layout.function_group);
					item.setEditLayoutId(R.layout.function_group);
					listItemsNew.add(item);
					int count = 0;
					// Items without a switch, and switches whose room is not in the accessible
					// list, are not copied, so they drop out of the result.
					for (CommonMenuItem item2 : this.listItems) {
						Switch mySwitch = item2.getMySwitch();
						if (mySwitch != null){
							if ((mySwitch.getRoomId() == room.getId())) {
								listItemsNew.add(item2);
								count++;
							}
						}
					}
					if (count == 1){
						// The last added element is the room's only switch, since exactly one item
						// followed its header.
						listItemsNew.get(listItemsNew.size() - 1).setSingle(true);
					}
					if (count == 0){
						listItemsNew.remove(item);
					}
				}
				this.listItems = listItemsNew;
			}else if (sectionNameKeyPath.startsWith("gateway.")) {
				List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(site);
				Collections.sort(gateways);
				ArrayList<CommonMenuItem> listItemsNew = new ArrayList<>();
				for (Gateway gateway : gateways) {
					CommonMenuItem item = new CommonMenuItem();
					item.setGroupTitle(gateway.getTitle());
					item.setLayoutId(R.layout.function_group);
					item.setEditLayoutId(R.layout.function_group);
					listItemsNew.add(item);
					for (CommonMenuItem item2 : listItems) {
						if (item2.getMySwitch() != null && item2.getMySwitch().getGatewayId() == gateway.getId()) {
							listItemsNew.add(item2);
						}
					}
				}
				this.listItems = listItemsNew;
			}else {
				// An unrecognised path only logs, leaving listItems ungrouped.
				Log.e(CommonApplication.LOG_TAG, "Unknown sectionNameKeyPath: " + sectionNameKeyPath);
			}
		}
	}

	/**
	 * Prepares pagerSettings: category scenes, filtered site scenes or the default, followed in
	 * every case by the "switches" id array.
	 */
	public void initPagerSettings(){
		if (JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showCategoryScenes")) {
			//Add category scenes
			String category = clickableItemTag.getIdentifier().replaceFirst("show","");
			// This branch does not call super.initPagerSettings, so pagerSettings must already
			// hold a "sections" array; each scene is marked centred before being appended.
			JsonArray sceneSectionItems = JsonUtils.settingsForCategory(category).getAsJsonArray("TableScenes");
			for (JsonElement jsonElement : sceneSectionItems) {
				JsonObject jsonObject = (JsonObject) jsonElement;
				jsonObject.add("center", new JsonPrimitive(true));
			}			
			pagerSettings.getAsJsonArray("sections").addAll(sceneSectionItems);
		}else if (CommonApplication.isZeptrion()
				&& JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showSiteScenes")) {
			//Add site scenes
			JsonArray sceneSectionItems = JsonUtils.defaultScenes();
			JsonArray sectionsNew = new JsonArray();
			JsonObject sectionItem = new JsonObject();
			JsonArray sceneSectionItemsLimited = new JsonArray();
			for (JsonElement jsonElement : sceneSectionItems) {
				boolean display = true;
				JsonObject jsonObjectScene = jsonElement.getAsJsonObject();
				if (jsonObjectScene.has("group") == true) {
					String groupKey = jsonObjectScene.get("group").getAsString();
					display = false;
					for (CommonMenuItem item : this.listItems) {
						if (item.getMySwitch() != null && item.getMySwitch().getGroup() != null && item.getMySwitch().getGroup().equals(groupKey)){
							display = true;
							break;
						}
					}
				}
				if (display == true) {
					sceneSectionItemsLimited.add(jsonElement);
				}
			}			
			// The filtered scenes form one new section placed before the sections built by super;
			// when none pass the filter, no empty section is added.
			if (sceneSectionItemsLimited.size() > 0) {
				sectionItem.add("items", sceneSectionItemsLimited);
				sectionsNew.add(sectionItem);
			}

			super.initPagerSettings();						
			JsonArray sections = pagerSettings.getAsJsonArray("sections");
			if (sections != null){
				sectionsNew.addAll(sections);
			}
			pagerSettings.add("sections", sectionsNew);
		}else {
			super.initPagerSettings();						
		}

		// One entry per list row, headers included, in row order.
		JsonArray switches = new JsonArray();
		for (CommonMenuItem item : listItems) {
			JsonObject switchObject = new JsonObject();
			switchObject.add("switchId", new JsonPrimitive(item.getItemId()));
			switches.add(switchObject);
		}
		pagerSettings.add("switches", switches);
	}

	/**
	 * The status bar is shown only when the synchronization manager does not keep the connection
	 * open and refresh control is on.
	 */
	private void refreshStatusBar(){
		View statusBarView = rootView.findViewById(R.id.status_bar);
		if(statusBarView != null){
			boolean shouldStay = CommonApplication.getInstance().getSynchronizationManager().shouldStayConnected();
			boolean show = ! shouldStay && hasRefreshControl;
			statusBarView.setVisibility(show ? View.VISIBLE : View.GONE);
			ImageView imageView = (ImageView) statusBarView.findViewById(R.id.pdf_image_view);
			// The warning icon is set only on an image view that already has a drawable, and only
			// while the bar is shown.
			if (imageView != null && imageView.getDrawable() != null){
				if (show){
					imageView.setImageBitmap(GraphicsUtils.getIconBitmapFromAsset("icons_white", "1672_Warnung", getMainActivity()));
				}
			}
		}
	}

	//******************************************************************************************************************************
	//Data interface
	//******************************************************************************************************************************
	public void refreshData() {
		// Unlike initListItems, this always reloads from identifierHelper before regrouping, then
		// either builds the adapter or swaps its items and notifies it.
		if (getMainActivity() != null) {
	        identifierHelper.loadListItems(clickableItemTag);
	        listItems = identifierHelper.getListItems();
	        setListItems();
			if (adapter == null) {
				setAdapter();
			}else {
				adapter.setItems(listItems);
				adapter.notifyDataSetChanged();
			}
		}
		//Update switch ids in pager settings
		JsonArray switches = new JsonArray();
		for (CommonMenuItem item : listItems) {
			JsonObject switchObject = new JsonObject();
			switchObject.add("switchId", new JsonPrimitive(item.getItemId()));
			switches.add(switchObject);
		}
		if (pagerSettings != null){
			pagerSettings.add("switches", switches);
		}
		refreshStatusBar();
	}

	@Override
	public void refreshData(String entity, long itemId) {
		// Only switch updates are handled; any other entity is ignored entirely.
		if (getMainActivity() != null && entity != null && entity.equals(Entity.SWITCH.getValue())) {
			if (getPullToRefresh() != null) {
				Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
				// An id of 0 or a switch that no longer exists triggers a full reload; otherwise
				// only the first row with a matching switch id is repopulated and redrawn in
				// place.
				if (itemId == 0 || mySwitch == null){
					refreshData();
				}else {
					for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
						CommonMenuItem item =  (CommonMenuItem) getPullToRefresh().getItemAtPosition(i);
						if (item != null && item.getEntity() != null 
								&& item.getEntity().equals(Entity.SWITCH.getValue())
								&& item.getItemId() == mySwitch.getId()) {
							ApplicationDataService.getInstance().populateFunctionItem(item, mySwitch);
							getPullToRefresh().updateListItemAtPosition(i);
							break;
						}
					}
				}
			}
			// The optional "appearSelectorString" is run after every handled switch update,
			// whether the update was partial or a full reload.
			String appearSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "appearSelectorString");
			if (appearSelectorString != null) {
				runSelector(appearSelectorString);
			}
			refreshStatusBar();
		}
	}


	//////////////////////////////////////////////////////////////////////
	// LifeCycle cycle
	//////////////////////////////////////////////////////////////////////
	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluates the apply button on return to the fragment, since checks may have changed
		// while it was away.
		if (getPullToRefresh().getChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
			setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the scheduler switch list saves the selection automatically, except inside a
		// wizard, where the wizard flow handles saving.
		if (clickableItemTag.getIdentifier().equals("showSchedulerSwitches")
				&& ! clickableItemTag.isWizard()) {
			saveSchedulerSwitches(); 
		}
	}


	/**
	 * Counts listed switches whose type is 0 and reports the count in the footer; apply is enabled
	 * only when the count is 0, e.g. 3 such switches give the formatted message with 3 and a
	 * disabled button.
	 */
	public void checkChannelsWithUnknownType() {
		int unknownSwitches = 0;
		for (CommonMenuItem item : listItems) {
			if (item != null && item.getEntity() != null && item.getEntity().equals("Switch")) {
				Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(item.getItemId());
				if (mySwitch != null) {
					if (mySwitch.getType() == 0) {
						unknownSwitches++;
					}
				}				
			}
		}
		String text;
		
		if (unknownSwitches > 0) {
			text = String.format(getString(R.string.str_msg_unconfigured_channels), unknownSwitches);
		}else {
			text = getString(R.string.str_msg_no_unconfigured_channels);				
		}
		// The footer is inflated and added only once, and the adapter is set again after it is
		// added; a footer left by initListItems is reused instead.
		if(footerView == null) {
			LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.list_footer_gateway_otau, null, false);
			getPullToRefresh().addFooterView(footerView);
			getPullToRefresh().setAdapter(adapter);
		}

		TextView textView = (TextView) footerView.findViewById(R.id.table_footer);				
		if (textView != null) {
			textView.setText(text);
		}
		
		ImageButton infoButton = (ImageButton) footerView.findViewById(R.id.info_icon);
		if (infoButton != null) {
			infoButton.setVisibility(View.GONE);
		}
			
		GraphicsUtils.assignFont(textView, GraphicsUtils.getLightFont(getMainActivity()));
		setApplyButtonEnabled(unknownSwitches == 0 ? true : false);
	}

	/**
	 * The action taken depends on the tag identifier; unmatched identifiers fall back to the
	 * superclass.
	 */
	public void handleApply() {
		if (clickableItemTag.getIdentifier().equals("showNonSceneSwitches")){
			if (getPullToRefresh() != null) {
				for (int i=0; i < getPullToRefresh().getAdapter().getCount(); i++) {
					if (getPullToRefresh().isItemChecked(i)) {
			            // listItems.get(i) is matched to list position i, which relies on the
			            // adapter showing listItems one to one.
			            Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(listItems.get(i).getItemId());
			            if (mySwitch != null) {
			                Action action = new Action();
			                action.setActionObjectId(mySwitch.getId());
			                int switchType = mySwitch.getType();
			                // Command choice depends on the application-variant check and on the
			                // switch type.
			                if (! CommonApplication.isZeptrion()) {
			                    if (switchType == 10)
			                    {
			                        //Command depends on the lower four bits of target value 2
			                        int command = (int) mySwitch.getTargetValue2() & 0x0F;
			                        if (command == 1) {
			                            action.setCommand(2003);
			                        }else if (command == 2) {
			                            action.setCommand(2004);
			                        }else if (command == 4) {
			                            action.setCommand(2005);
			                        }else if (command == 8) {
			                            action.setCommand(2006);
			                        }
			                    }else {
			                        action.setTargetValue2(mySwitch.getTargetValue2());
			                        action.setTargetValue(mySwitch.getTargetValue());
			                        action.setCommand(1000);
			                    }
			                }else {
			                    action.setCommand(1);
			                    // Types 3 and 1 switch to command 2 when their target value is 0;
			                    // every other case keeps command 1.
			                    if (switchType == 3 || switchType == 1)
			                    {
			                        if (mySwitch.getTargetValue() == 0) {
			                            action.setCommand(2);
			                        }
			                    }
			                }
			                // Every new action gets order 0 and belongs to the scene identified by
			                // the tag's item id.
			                action.setOrder(0);
			                action.setSceneId(clickableItemTag.getItemId());
			                ApplicationDataService.getInstance().insertAction(action);
			            }
					}
				}
			}
			ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());

			// In a wizard the scene is unhidden and saved, then the scene list and the new scene's
			// switch list are shown in that order; outside a wizard the screen simply goes back.
			if (clickableItemTag.isWizard()) {
				Scene scene = ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId());
				scene.setHidden(false);
	            ApplicationDataService.getInstance().updateScene(scene);

	            String title = getMainActivity().getString(R.string.str_scenes);
	            ClickableItemTag clickableItemTag  = new ClickableItemTag(title, "showScenes", true);
	            getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
	            
	            clickableItemTag  = new ClickableItemTag(title, "showSceneSwitches", false);
	            clickableItemTag.setEntity(Entity.SCENE.getValue());
	            clickableItemTag.setItemId(this.clickableItemTag.getItemId());
	            clickableItemTag.setTitle(scene.getTitle());
	            getMainActivity().getFragmentHelper().showFragment(clickableItemTag, true);
			}else {
				getMainActivity().onBackPressed();
			}		
		}else if (clickableItemTag.getIdentifier().equals("showNonFavorites")){
			if (getPullToRefresh() != null) {
				for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
					if (getPullToRefresh().isItemChecked(i)) {
						Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(listItems.get(i).getItemId());
						if (mySwitch != null) {
							mySwitch.setFavorite(true);
							ApplicationDataService.getInstance().updateSwitch(mySwitch);
						}
					}
				}
			}
			// The broadcast carries id 0, not a single item id, because several switches may have
			// changed.
			ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), 0, getMainActivity());
			getMainActivity().onBackPressed();
		}else if (clickableItemTag.getIdentifier().equals("showChannelsPerGateway")) {
			// The dialog offers two ways on: "no" goes to the home page, "yes" opens the device
			// search assistant.
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog);
			builder.setTitle("");
	        builder.setMessage(R.string.str_msg_configure_another_device_after_success)
	        .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int id) {
	            	dialog.dismiss();
	            	getMainActivity().showHomepage();
	            }
	        }).setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
				            public void onClick(final DialogInterface dialog, final int id) {
	            	dialog.dismiss();
	            	ClickableItemTag clickableItemTag  = new ClickableItemTag("STR_ASSISTENT", "showInfoSearchZeptrionDevices", true);
					getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
				}
	        });
			builder.show();
		}else if (clickableItemTag.getIdentifier().equals("showSceneSwitches") && clickableItemTag.getEntity().equals(Entity.SCENE.getValue())) {
			// For a scene's switch list, apply only broadcasts a program request for that scene.
			ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_REQUESTED, clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());
		}else {
			super.handleApply();
		}
	}

	/**
	 * Syncs checked rows with scheduler actions: a checked row with no action gets a new active
	 * one, an unchecked row with an action is deactivated, and a checked row that already has an
	 * action is left as it is.
	 */
	private void saveSchedulerSwitches() {
		if (clickableItemTag.getEntity().equals(Entity.SCHEDULER.getValue())
				&& getPullToRefresh() != null) {
			for (int i=0; i < getPullToRefresh().getAdapter().getCount(); i++) {
				SchedulerAction schedulerAction = ApplicationDataService.getInstance().schedulerActionForSchedulerAndActionObject(clickableItemTag.getItemId(), listItems.get(i).getItemId());
				if (getPullToRefresh().isItemChecked(i) && schedulerAction == null) {
					schedulerAction = new SchedulerAction();
					schedulerAction.setActionObjectId(listItems.get(i).getItemId());
					schedulerAction.setSchedulerId(clickableItemTag.getItemId());
					schedulerAction.setActive(true);
					ApplicationDataService.getInstance().insertSchedulerAction(schedulerAction);
				}else if (! getPullToRefresh().isItemChecked(i) && schedulerAction != null) {
					schedulerAction.setActive(false);
					ApplicationDataService.getInstance().updateSchedulerAction(schedulerAction);
				}
			}
		}
	}

	/**
	 * Saving runs before the broadcast and the navigation, so listeners and the details view read
	 * the updated actions; the scheduler's group is refreshed last.
	 */
	public void handleSaveSwitchesForScheduler() {
		saveSchedulerSwitches();
		ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());
		ClickableItemTag schedulerClickableItemTag  = new ClickableItemTag(clickableItemTag.getTitle(), "showSchedulerDetails", null, null, clickableItemTag.getEntity(), clickableItemTag.getItemId(), false);
		getMainActivity().getFragmentHelper().showFragment(this, schedulerClickableItemTag, true);
		ApplicationDataService.getInstance().updateSchedulerGroup(ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId()));
	}
}
