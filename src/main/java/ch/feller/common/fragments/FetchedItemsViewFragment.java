/*
 * Shows a list of gateways, turns the named menu actions (delete, activate, deactivate, smart
 * front, refresh site data) into changes on the checked gateways, and drives the firmware-update
 * flow. The firmware path runs in this order: handleFirmwareRefresh checks the connection, picks
 * the candidate gateways, checks the battery and makes sure the TFTP server is running.
 * startFirmwareRefresh then asks for confirmation and schedules one update request per gateway.
 * addFirmwareUpdateFooterText builds the footer and derives the close and apply button states from
 * each listed gateway's firmware status. handleFirmwareRefreshClose resets those statuses when the
 * firmware listing is destroyed. Deletion is split in two: handleNamedAction only opens a
 * confirmation, and onDialogDismissed re-reads the checked rows and deletes them.
 */
package ch.feller.common.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.TftpServer;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.components.PullRefreshContainerView;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Used to display Gateways with firmware that can be upgraded OTAU.
 */
public class FetchedItemsViewFragment extends ListViewFragment {
	/**
	 * Holds the "no update required" dialog while it is open, so repeated footer refreshes of an
	 * empty list do not stack more dialogs; it is cleared again by the dialog's Close button.
	 */
	private AlertDialog noUpdateRequiredDialog;

	public FetchedItemsViewFragment() {
		isEditable = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Firmware status cleanup runs only for the firmware-update listing; other listings that
		// reuse this fragment leave gateway state untouched.
		if(getClickableItemTag().getIdentifier().equals("showGatewaysForFirmwareUpdate")) {
			handleFirmwareRefreshClose();
		}
	}

	@Override
	protected boolean shouldEnableNamedAction(String actionTitle) {
		boolean shouldEnablePullToRefreshMenuItem = true;
		if (actionTitle.equals("STR_ACTIVATE")) {
			getPullToRefresh().getCheckedItemPositions();
			// Starts false so that an empty selection, or one holding only non-gateway objects,
			// disables the action.
			shouldEnablePullToRefreshMenuItem = false;
			if (getPullToRefresh() != null) {
				for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
					if (getPullToRefresh().isItemChecked(i)) {
						// Each checked row is resolved back to its stored object through the
						// entity and id of the list item at the same position.
						DataObject selectedObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());
						if (selectedObject instanceof Gateway) {
							Gateway selectedGateway = (Gateway) selectedObject;
							if (selectedGateway.getActive() != 1) {
								shouldEnablePullToRefreshMenuItem = true;
							}
						}
					}
				}
			}
		} else if (actionTitle.equals("STR_DEACTIVATE")) {
			getPullToRefresh().getCheckedItemPositions();
			shouldEnablePullToRefreshMenuItem = false;
			if (getPullToRefresh() != null) {
				for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
					if (getPullToRefresh().isItemChecked(i)) {
						DataObject selectedObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());
						if (selectedObject instanceof Gateway) {
							Gateway selectedGateway = (Gateway) selectedObject;
							if (selectedGateway.getActive() != 0) {
								shouldEnablePullToRefreshMenuItem = true;
							}
						}
					}
				}
			}
		}

		return shouldEnablePullToRefreshMenuItem;
	}

	@Override
	public void handleNamedAction(String actionTitle) {
		List<DataObject> selectedObjects = new ArrayList<DataObject>();
		getPullToRefresh().getCheckedItemPositions();
		PullRefreshContainerView pullRefreshContainerView = getPullToRefresh();
		boolean refreshNeeded = false;

		if (pullRefreshContainerView != null) {
			for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
				if (getPullToRefresh().isItemChecked(i)) {
					DataObject selectedObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());
					// Rows whose object can no longer be found are skipped, so the count and ids
					// below cover only objects that still exist.
					if (selectedObject != null) {
						selectedObjects.add(selectedObject);
					}
				}
			}
		}

		// The ids are used only by the smart-front action, which also shows the first one's state.
		long[] gatewayIds = ApplicationDataService.objectListToArray(selectedObjects);

		if(actionTitle.equals("STR_DELETE")) {
			// The count shown counts every resolved object, not only gateways.
			String message = String.format(getString(R.string.str_delete_x_gateways), selectedObjects.size());

			SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
					getString(R.string.str_delete),
					message,
					getString(R.string.str_cancel),
					null,
					getString(R.string.str_delete)
			);
			// The string resource id doubles as the request code, which lets onDialogDismissed
			// recognise this dialog.
			dialog.setTargetFragment(this, R.string.str_delete_x_gateways);
			dialog.show(getFragmentManager(), "SimpleDialogFragment");
		} else if(actionTitle.equals("STR_ACTIVATE")) {
			for (DataObject selectedObject : selectedObjects) {
				if (selectedObject instanceof Gateway) {
					Gateway gateway = (Gateway) selectedObject;
					// refreshNeeded turns true only when some gateway actually changes state, so
					// activating already active gateways sends no broadcast and starts no
					// discovery.
					refreshNeeded = refreshNeeded || (gateway.getActive() != 1);
					gateway.setActive(1);
					ApplicationDataService.getInstance().updateGateway(gateway);
				}
			}
		} else if(actionTitle.equals("STR_DEACTIVATE")) {
			for (DataObject selectedObject : selectedObjects) {
				if (selectedObject instanceof Gateway) {
					Gateway gateway = (Gateway) selectedObject;
					refreshNeeded = refreshNeeded || (gateway.getActive() != 0);
					gateway.setActive(0);
					ApplicationDataService.getInstance().updateGateway(gateway);
				}
			}
		} else if(actionTitle.equals("STR_FRONT_SET") && gatewayIds.length > 0) {
			ClickableItemTag clickableItemTag = new ClickableItemTag("", "showSmartFront", true);
			clickableItemTag.setEntity(Entity.GATEWAY.getValue());
			clickableItemTag.setItemIds(gatewayIds);
			clickableItemTag.setItemId(gatewayIds[0]);
			getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
		} else if(actionTitle.equals("STR_REFRESH_SITE_DATA")) {
			CommonApplication.getInstance().getSynchronizationManager().getService().overwriteLocalData((List<Gateway>) (List<?>) selectedObjects);
		}

		// After a state change, every active gateway in the active site with a null or empty
		// username is collected, listeners are notified, and discovery is started only when such a
		// gateway exists.
		if(refreshNeeded) {
			List<Gateway> activeAndWrongAuthenticationGateways = new ArrayList<Gateway>();
			Site currentSite = ApplicationDataService.getInstance().getActiveSite();
			List<Gateway> allGateways = ApplicationDataService.getInstance().getAvailableGateways(currentSite);
			for (Gateway currentGateway : allGateways) {
				if (currentGateway.getActive() == 1) {
					if (currentGateway.getUsername() == null || (currentGateway.getUsername() != null && currentGateway.getUsername().length() == 0)) {
						activeAndWrongAuthenticationGateways.add(currentGateway);
					}
				}
			}

			ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0L, getContext());

			if (activeAndWrongAuthenticationGateways.size() > 0) {
				CommonApplication.getInstance().getSynchronizationManager().discover(true);
			}
		}
	}

	@Override
	public void onDialogDismissed(Fragment dialogFragment, int requestCode, int dialogResult) {
		if(requestCode == R.string.str_delete_x_gateways) {
			if(dialogResult == AlertDialog.BUTTON_POSITIVE) {
				if(getPullToRefresh() != null) {
					for(int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
						if (getPullToRefresh().isItemChecked(i)) {
							DataObject selectedObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());
							if(selectedObject != null && selectedObject instanceof Gateway) {
								Gateway selectedGateway = (Gateway)selectedObject;
								ApplicationDataService.getInstance().deleteGateway(selectedGateway);
							}
						}
					}
					ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0L, getContext());

					// Clearing the choices after the broadcast leaves no stale checks pointing at
					// deleted rows.
					getPullToRefresh().clearChoices();
				}
			}
		}
	}

	/**
	 * Every failure ends in an error dialog and nothing is scheduled: no connection, no candidate
	 * gateway, low battery, or a TFTP server that fails to start.
	 */
	public void handleFirmwareRefresh(final Site site) {
		boolean hasWlanConnection = NetworkUtils.checkConnection(getMainActivity());
		if(!hasWlanConnection) {
			getMainActivity().showCommunicationErrorDialog(null, getString(R.string.str_msg_no_wlan_zeptrion));
		
		} else {
			final List<Gateway> gateways = new ArrayList<>();
			
			List<Gateway> availableGateways = ApplicationDataService.getInstance().getAvailableGateways(site);
			for (Gateway gateway : availableGateways) {
				// Candidates are gateways that are not already upgrading, need an update and are
				// reachable (reachable == 1).
				if (!gateway.firmwareIsUpgrading() && gateway.firmwareNeedsUpdate() && gateway.getReachable() == 1) {
					gateways.add(gateway);
				}
			}
			
			if (gateways.size() > 0) {
				// Sorting uses Gateway's natural order, which fixes the sequence and therefore
				// each gateway's start delay in startFirmwareRefresh.
				Collections.sort(gateways);

				// check for battery charging status before requesting update
				Intent batteryStatus = getMainActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				// Level as a fraction of the scale; for example level 25 with scale 100 gives
				// 0.25, which is below 0.3. A missing level extra reads as 0.
				float batteryLevel = (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int batteryChargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean batteryNotPresent = !batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
				boolean notCharging = batteryChargingStatus != BatteryManager.BATTERY_STATUS_CHARGING;
				boolean batteryLevelTooLow = batteryLevel < 0.3F;
				// Blocks only when all three hold: below 30 %, not charging, and a battery
				// present. A missing "present" extra counts as present, so a charging device or
				// one without a battery proceeds.
				if (batteryLevelTooLow && notCharging && !batteryNotPresent) {
					getMainActivity().showCommunicationErrorDialog(null, getString(R.string.str_msg_update_low_battery));
			
				} else {
					TftpServer tftpServer = ((ZeptrionSynchronizationManager) CommonApplication.getInstance().getSynchronizationManager()).getTftpServer();
					
					// The TFTP server must be running before any request is made. If it is not,
					// the flow continues only from the start callback on success; on failure the
					// server's message is appended in parentheses.
					if (tftpServer.isRunning()) {
						startFirmwareRefresh(gateways);
				
					} else {
						tftpServer.startServer(new CompletionListener() {

							@Override
							public void onCompletion(boolean success, String errorMessage) {
								if (success) {
									startFirmwareRefresh(gateways);
							
								} else {
									getMainActivity().showCommunicationErrorDialog(getString(R.string.str_firmware_update),
											getString(R.string.str_msg_tftp_server_fail) + "\n\n(" + errorMessage + ")");
								}
							}
						});
					}
				}
			
			} else {
				// no gateway needs a firmware update
				getMainActivity().showCommunicationErrorDialog(clickableItemTag.getTitle(), getString(R.string.str_msg_firmware_no_update_required_all));
			}
		}
	}

	/**
	 * On confirmation, expired temporary firmware is cleaned up, then one update request per
	 * gateway is scheduled and the apply button is disabled.
	 */
	public void startFirmwareRefresh(final List<Gateway> gateways) {
		new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
			.setMessage(R.string.str_msg_update_confirmation_all)
			.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					long tempFwValidity = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity");
					long delay = 0;

					// The validity is a timestamp in milliseconds, and 0 means none is stored.
					// Once it lies in the past, the matching cached files and all three
					// temporary-firmware settings are removed together.
					if (tempFwValidity != 0 && (tempFwValidity - System.currentTimeMillis() < 0)) {
						Pattern r = Pattern.compile("3340-[24]-[AB]_\\d\\d-\\d\\d-\\d\\d.a43");
						File path = getContext().getCacheDir();
						FileUtils.removeFilesWithRegex(getContext(), path, r);

						SettingsManager.getInstance().removeForKey("TemporaryFirmwareValidity");
						SettingsManager.getInstance().removeForKey("TemporaryFirmwareVersion");
						SettingsManager.getInstance().removeForKey("TemporaryFirmwareModules");
					}

					// The pool has one thread per gateway. Delays grow by 5 s per gateway, so
					// three gateways start at 0, 5 and 10 seconds.
					ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(gateways.size());
					for (final Gateway gateway : gateways) {
						executor.schedule(new Runnable() {
							@Override
							public void run() {
								// Pool threads have no Looper; one is prepared only when missing,
								// because Looper.prepare throws if called twice on the same
								// thread.
								if (Looper.myLooper() == null) {
									Looper.prepare();
								}
								CommonApplication.getInstance().getSynchronizationManager().requestUpdateFirmwareForGateway(gateway);
							}}, delay, TimeUnit.SECONDS);

						delay += 5;

						setApplyButtonEnabled(false);
					}
					// shutdown stops new submissions, but by the executor's default policy the
					// tasks already scheduled with a delay still run.
					executor.shutdown();

					dialog.dismiss();
				}
			})
			.show();
	}

	/**
	 * Gateways without a site are dropped through the iterator and deleted. Status 3 becomes 0
	 * with reachable 1, status 4 becomes 0 with reachable 0, and any other status is left as is.
	 */
	public void handleFirmwareRefreshClose() {
		Iterator <Gateway> iter = ApplicationDataService.getInstance().getAvailableGateways().iterator();
		while (iter.hasNext()) {
			Gateway gateway = iter.next();
			if (gateway.getSite() == null) {
				iter.remove();
				ApplicationDataService.getInstance().deleteGateway(gateway);
			
			} else if(gateway.getFirmwareStatus() == 3) {
				gateway.setFirmwareStatus(0);
				gateway.setReachable(1);
				ApplicationDataService.getInstance().updateGateway(gateway);
			
			} else if(gateway.getFirmwareStatus() == 4) {
				gateway.setFirmwareStatus(0);
				gateway.setReachable(0);
				ApplicationDataService.getInstance().updateGateway(gateway);
			}
		}
	}

	/**
	 * Delegates to the no-argument version; the footer does not depend on the site.
	 */
	public void addFirmwareUpdateFooterText(Site site) {
		addFirmwareUpdateFooterText();
	}

	public void addFirmwareUpdateFooterText() {
		// The footer is inflated only once, and the adapter is set again after adding it so the
		// list shows the footer.
		if(footerView == null) {
			footerView = ((LayoutInflater)getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer_gateway_otau, null, false);
			getPullToRefresh().addFooterView(footerView);
			getPullToRefresh().setAdapter(adapter);
		}

		TextView tableFooter = ((TextView)footerView.findViewById(R.id.table_footer));
		Typeface lightFont = GraphicsUtils.getLightFont(getMainActivity());
		GraphicsUtils.assignFont(tableFooter, lightFont);

		// An empty list shows the empty-footer text; otherwise the default version string is
		// filled into the footer format.
		String firmwareVersion = ((listItems.size() == 0) ? getString(R.string.str_msg_firmware_empty_footer) : String.format(getString(R.string.str_msg_firmware_update_footer), "01.08.16"));

		long tempFwValidity = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity");

		// While the temporary validity lies in the future and gateways are listed, the footer
		// shows the stored temporary version with " (T)" appended.
		if (listItems.size() != 0 && (tempFwValidity - System.currentTimeMillis() > 0)) {
			String tempVersion = SettingsManager.getInstance().getStringForKey("TemporaryFirmwareVersion");
			tempVersion += " (T)";
			firmwareVersion = String.format(getString(R.string.str_msg_firmware_update_footer), tempVersion);
		}

		tableFooter.setText(
				firmwareVersion
		);

		ImageButton infoButton = ((ImageButton)footerView.findViewById(R.id.info_icon));
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFirmwareUpdateInfoButton();
			}
		});

		// Close stays enabled unless any listed gateway has firmware status 3. Apply also needs
		// Close enabled and at least one gateway that is reachable or has status 4. Example: one
		// gateway with status 3 disables both buttons.
		boolean enableClose = true;
		boolean enableApply = false;
		for (CommonMenuItem item : listItems) {
			if (item != null && item.getEntity() != null && item.getEntity().equals("Gateway")) {
				Gateway gw = ApplicationDataService.getInstance().getGatewayById(item.getItemId());
				if (gw != null) {
					if (gw.getFirmwareStatus() == 3) {
						enableClose = false;
					}
					if (gw.getReachable() == 1 || gw.getFirmwareStatus() == 4) {
						enableApply = true;
					}
				}
			}
		}

		setCloseButtonEnabled(enableClose);
		setApplyButtonEnabled(enableClose && enableApply);

		// no firmware update available
		if (listItems.size() == 0 && noUpdateRequiredDialog == null) {
			noUpdateRequiredDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
					.setTitle(R.string.str_firmware_upgrade)
					.setMessage(R.string.str_msg_firmware_no_update_required_all)
					.setPositiveButton(R.string.str_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							ClickableItemTag configurationTag = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
							getMainActivity().getFragmentHelper().showFragment(configurationTag, false);
							noUpdateRequiredDialog = null;
						}
					})
					.show();
		}
	}

	public void handleFirmwareUpdateInfoButton() {
		// Opens the OTAU info screen with this fragment as its origin.
		ClickableItemTag clickableItemTag = new ClickableItemTag(null, "showOtauInfo", false);
		getMainActivity().getFragmentHelper().showFragment(this, clickableItemTag, true);
	}
}
