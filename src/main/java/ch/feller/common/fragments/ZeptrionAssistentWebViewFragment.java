/*
 * Drives a Zeptrion setup assistant shown as local HTML pages in a web view, picking the page and
 * its wizard image from the current Wi-Fi SSID and from whether a gateway has been discovered. A
 * 5-second refresh timer and network-state broadcasts both lead into reload(), which recomputes
 * the page and the pending action held in nextMode. The refresh step starts a ZeptrionDiscovery
 * thread whose results come back through onDiscoveryFinished. A 45-second cancel timer switches
 * the page to a fallback failure view. The menu's apply button then runs the action that nextMode
 * selects.
 */
package ch.feller.common.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.WlanListAdapter;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.communication.zeptrion.ZeptrionClient;
import ch.feller.common.communication.zeptrion.ZeptrionDiscovery;
import ch.feller.common.communication.zeptrion.ZeptrionService;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.language.LanguageUtils;
import ch.feller.common.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZeptrionAssistentWebViewFragment extends WebViewFragment implements DiscoveryFinishedCallback {
	/**
	 * Delay in milliseconds (45 s) before the cancel timer assumes setup has failed and sets
	 * fallbackTimeoutOccured.
	 */
	private static final int TIME_INTERVAL_UNTIL_FAILURE_ASSUMPTION = 45000;
	/**
	 * Values of nextMode: which action handleApply runs. NEXT_NONE also hides the apply button in
	 * onPrepareOptionsMenu.
	 */
	private static final int NEXT_NONE = 0;
	private static final int NEXT_CHOOSE_NETWORKS = 1;
	private static final int NEXT_CONFIGURE_CHANNELS = 2;
	private static final int NEXT_RESTART_CONFIGURATION = 3;
	private static final int NEXT_CONFIGURATION_PAGE = 4;
	private static final int NEXT_SEARCH_ACCESS_POINTS = 5;

	private Timer refreshTimer;
	private Timer cancelTimer;
	/**
	 * SSID seen on the previous refresh tick; a difference triggers a restart of the cancel timer
	 * in non-discovery mode.
	 */
	private String lastSsid;
	/**
	 * SSID that was active at resume or when a successful discovery started; reload compares it
	 * with the current SSID.
	 */
	private String lastConnectedSsid;
	/**
	 * SSID captured when a discovery thread starts, so onDiscoveryFinished records the network the
	 * gateway was actually found on.
	 */
	private String ssidWhenStartingDiscovery;
	private Gateway discoveredGateway;
	/**
	 * Guards against starting a second discovery thread while one is running; cleared in
	 * onDiscoveryFinished.
	 */
	private boolean discoveryInProgress;
	private boolean discoveryMode;
	private boolean fallbackTimeoutOccured;
	private long creationTime;
	private ProgressBar progress;
	private String lastHtmlString;
	private int nextMode;
	private AlertDialog dialog;
	private boolean scanInProgress;
	/**
	 * Uptime in milliseconds from SystemClock.elapsedRealtime at scan start, used to drop stale
	 * scan results.
	 */
	private long startScanTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSTate) {
		// Wall-clock start, used in reload to wait 10 seconds before switching networks
		// automatically.
		creationTime = System.currentTimeMillis();
		View view = super.onCreateView(inflater, container, savedInstanceSTate);

		progress = (ProgressBar) view.findViewById(R.id.progressBar);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onResume() {
		// The mode comes from a JSON property of the view identifier, so it is re-read on every
		// resume.
		discoveryMode = JsonUtils.getBooleanProperty(this.clickableItemTag.getViewIdentifier(), "discoveryMode");

		if (!discoveryMode) {
			// In configuration mode the starting SSID is remembered and the failure countdown
			// starts at once.
			lastConnectedSsid = NetworkUtils.getCurrentSsid(getMainActivity());

			cancelTimer = new Timer();
			cancelTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handleCancelTimer();
				}
			}, TIME_INTERVAL_UNTIL_FAILURE_ASSUMPTION);
		} else {
			ApplicationDataService service = ApplicationDataService.getInstance();
			Gateway networkGateway = service.getGatewayById(this.clickableItemTag.getItemId());

			// In discovery mode, an already reachable gateway skips discovery; its username is
			// taken as the SSID last seen.
			if (networkGateway != null && networkGateway instanceof Gateway) {
				if (networkGateway.getReachable() > 0) {
					discoveredGateway = networkGateway;
					lastSsid = discoveredGateway.getUsername();
				}
			}
		}

		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered on every resume and unregistered in onPause, so each pause must follow a
		// resume.
		getMainActivity().registerReceiver(networkStateReceiver, filter);

		refreshTimer = new Timer();
		// First tick runs immediately, then every 5 seconds on the timer thread; handleRefresh
		// moves the work to the main thread.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handleRefresh();
			}
		}, 0, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Timers are cancelled and nulled so a later resume creates fresh ones, since a cancelled
		// Timer cannot be scheduled again.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		if (cancelTimer != null) {
			cancelTimer.cancel();
			cancelTimer = null;
		}

		getMainActivity().unregisterReceiver(networkStateReceiver);

		// The scan receiver is only registered while a scan is pending; unregistering a receiver
		// that is not registered throws, hence the flag.
		if (scanInProgress) {
			getMainActivity().unregisterReceiver(wlanScanResultsReceiver);
			scanInProgress = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem applyButton = menu.findItem(R.id.menu_apply);
		// Hidden whenever no next action is pending.
		applyButton.setVisible(nextMode != NEXT_NONE);

		String applyButtonTitle = null;
		if (nextMode == NEXT_SEARCH_ACCESS_POINTS) {
			applyButtonTitle = "STR_SEARCH";
		} else {
			applyButtonTitle = JsonUtils.getStringProperty(this.clickableItemTag.getViewIdentifier(), "applyButtonTitle");
		}

		if (applyButtonTitle != null) {
			// The title is a resource name such as "STR_SEARCH", resolved to the localized text
			// before use.
			applyButtonTitle = StringUtils.getStringResourceByName(applyButtonTitle, getMainActivity());
			applyButton.setTitle(applyButtonTitle);
			applyButton.setTitleCondensed(applyButtonTitle);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches the location permission request made by the scan-results
			// receiver.
			case 1: {
				boolean grantAccess = false;
				for (int index = 0; index < permissions.length; index++) {
					String permission = permissions[index];
					int grantResult = grantResults[index];

					// Only coarse location counts; once granted, the scan results gathered earlier
					// are shown.
					if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
						grantAccess = true;
						break;
					}
				}
				if (grantAccess) {
					showAccessPointList();
				}
				return;
			}
		}
	}

	@Override
	public void reload() {
		// Called from timers and broadcasts, so it does nothing while hidden or before a content
		// URL exists.
		if (!isVisible() || contentUrl == null) {
			return;
		}

		nextMode = NEXT_NONE;
		if (!discoveryMode) {
			progress.setVisibility(nextMode == NEXT_NONE ? View.VISIBLE : View.GONE);
		}
		// The template base name gets suffixes such as "-next" or "-wrong-ssid" below, and ".html"
		// is added back before the asset lookup.
		String contentUrl = this.contentUrl.replace(".html", "");
		String ssid = NetworkUtils.getCurrentSsid(getMainActivity());
		String targetSsid = null;
		String wizardImage = null;

		if (ssid == null) {
			ssid = "";
		}

		// Discovery mode: no Wi-Fi shows the "none" image; a device access point with a found
		// gateway offers choosing networks; any other network offers a search for access points.
		if (discoveryMode) {
			if (ssid.length() == 0) {
				wizardImage = "wizard_ap_none";
			} else if (NetworkUtils.isAccessPointSsid(ssid)) {
				if (discoveredGateway != null) {
					progress.setVisibility(View.GONE);
					nextMode = NEXT_CHOOSE_NETWORKS;
					contentUrl += "-next";
					wizardImage = "wizard_ap_ap0";
				} else {
					wizardImage = "wizard_ap_ap0";
				}
			} else {
				nextMode = NEXT_SEARCH_ACCESS_POINTS;
				getMainActivity().invalidateOptionsMenu();
				wizardImage = "wizard_ap_home0";
			}
		} else if (this.clickableItemTag.getTitle() != null) {
			// Configuration mode: the target SSID is the title of the network being configured;
			// the branches below compare the current SSID with it.
			ApplicationDataService service = ApplicationDataService.getInstance();
			Network network = service.getNetworkById(this.clickableItemTag.getItemId());
			if (network != null) {
				targetSsid = network.getTitle();
			}

			if (ssid == null) {
				wizardImage = "wizard_home0_none";
				lastConnectedSsid = null;
			} else {
				// Falling back to a device access point after a gateway was found counts as a
				// failure at once and stops the countdown.
				if (NetworkUtils.isAccessPointSsid(ssid) && discoveredGateway != null) {
					if (cancelTimer != null) {
						cancelTimer.cancel();
						cancelTimer = null;
					}
					wizardImage = "wizard_home0_none";
					fallbackTimeoutOccured = true;
				} else if (ssid.equals(targetSsid)) {
					// On the target network with the gateway found, the countdown stops and
					// channel configuration is offered; without a gateway, the countdown is
					// restarted if it is not running.
					if (discoveredGateway != null) {
						wizardImage = "wizard_home_home";
						progress.setVisibility(View.GONE);
						nextMode = NEXT_CONFIGURE_CHANNELS;
						contentUrl += "-next";
						if (cancelTimer != null) {
							cancelTimer.cancel();
						}

					} else {
						if (cancelTimer == null) {
							cancelTimer = new Timer();
							cancelTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									handleCancelTimer();
								}
							}, TIME_INTERVAL_UNTIL_FAILURE_ASSUMPTION);
						}

						wizardImage = "wizard_home0_home0";
					}
				} else if (ssid.equals(lastConnectedSsid) && NetworkUtils.isAccessPointSsid(ssid)) {
					wizardImage = "wizard_home0_ap";
				} else if (ssid.length() > 0) {
					contentUrl += "-wrong-ssid";
					if (cancelTimer != null) {
						cancelTimer.cancel();
						cancelTimer = null;
					}
					fallbackTimeoutOccured = false;

					if (System.currentTimeMillis() - creationTime > 10000) {
						NetworkUtils.switchToSsid(getMainActivity(), targetSsid);
					}
					progress.setVisibility(View.GONE);
					nextMode = NEXT_NONE;
					wizardImage = "wizard_home0_home2";
				} else {
					wizardImage = "wizard_home0_none";
				}
			}
		}

		// A failure from the cancel timer or the branch above overrides the page chosen earlier:
		// "-fail" if Wi-Fi is connected, else "-no-ssid", and the apply action becomes a restart.
		if (fallbackTimeoutOccured) {
			if (NetworkUtils.checkWiFiConnection(getContext())) {
				contentUrl = "fallbackZeptrion-fail";
			} else {
				contentUrl = "fallbackZeptrion-no-ssid";
			}

			if (ssid.length() == 0) {
				wizardImage = "wizard_ap_none";
			} else if (NetworkUtils.isAccessPointSsid(ssid)) {
				wizardImage = "wizard_ap_ap0";
			} else {
				wizardImage = "wizard_ap_home0";
			}
			progress.setVisibility(View.GONE);
			nextMode = NEXT_RESTART_CONFIGURATION;
			getMainActivity().invalidateOptionsMenu();
		}

		String language = LanguageUtils.getLocaleWithTwoLetters(getMainActivity());
		contentUrl = CommonApplication.getHtmlTemplateHtmlPath(language, contentUrl + ".html", false);

		String htmlString = FileUtils.readAssetsFile(getMainActivity(), contentUrl);

		try {
			if (targetSsid != null) {
				// SSIDs are HTML-encoded because they are inserted into markup as is.
				htmlString = htmlString.replace("${TARGETSSID}", TextUtils.htmlEncode(targetSsid));
			}

			if (ssid != null) {
				htmlString = htmlString.replace("${SSID}", TextUtils.htmlEncode(ssid));
			}

			if (wizardImage != null) {
				htmlString = htmlString.replace("${WIZARDIMAGE}", "../" + wizardImage);
			}

			// The web view is reloaded only when the generated HTML differs from the previous
			// page, so the 5-second refresh does not reload an unchanged page.
			if (htmlString != null && !htmlString.equals(lastHtmlString)) {
				String basePathToLanguage = CommonApplication.getHtmlBasePathForLanguage(language);
				content.loadDataWithBaseURL(basePathToLanguage, htmlString, "text/html", "utf-8", null);
			}
			lastHtmlString = htmlString;
		} catch (Exception ignore) {
		}

		getMainActivity().invalidateOptionsMenu();
	}

	private void handleRefresh() {
		// Timer tasks run on a background thread; views and state are touched only on the main
		// thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post( new Runnable() {
			public void run() {
				String ssid = NetworkUtils.getCurrentSsid(getMainActivity());
				CommonApplication.getInstance().getSynchronizationManager();

				// In configuration mode any SSID change restarts the 45-second countdown, clears a
				// previous failure and reloads the page.
				if (!discoveryMode && ssid != null && !ssid.equals(lastSsid)) {
					if (cancelTimer != null) {
						cancelTimer.cancel();
						cancelTimer = null;
					}

					cancelTimer = new Timer();
					cancelTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							handleCancelTimer();
						}
					}, TIME_INTERVAL_UNTIL_FAILURE_ASSUMPTION);

					fallbackTimeoutOccured = false;
					nextMode = NEXT_NONE;
					reload();
				}

				boolean needDiscovery = false;

				// Discovery runs on a device access point in discovery mode, and on any other
				// network in configuration mode.
				if (discoveryMode) {
					needDiscovery = NetworkUtils.isAccessPointSsid(ssid);
				} else {
					needDiscovery = !NetworkUtils.isAccessPointSsid(ssid);
				}

				lastSsid = ssid;

				// Starts one discovery thread at a time, only while no gateway is known; the
				// reload before it shows the waiting state.
				if (needDiscovery && discoveredGateway == null && !discoveryInProgress) {
					discoveredGateway = null;
					reload();

					ssidWhenStartingDiscovery = ssid;
					ZeptrionService service = (ZeptrionService) CommonApplication.getInstance().getCommonService();
					Thread discoveryThread = new Thread(new ZeptrionDiscovery(ZeptrionAssistentWebViewFragment.this, service));
					discoveryThread.start();

					discoveryInProgress = true;
				}
			}
		});
	}


	public void onDiscoveryStarted() {
        // The spinner shows only while no next action is pending.
        progress.setVisibility(nextMode == NEXT_NONE ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDiscoveryFinished(boolean success, ArrayList<Gateway> oldGateways, ArrayList<Gateway> newGateways) {
		ZeptrionService service = (ZeptrionService)CommonApplication.getInstance().getCommonService();
		// The site data is updated even when discovery failed.
		service.updateSiteAfterDiscovery( oldGateways, newGateways);

		discoveryInProgress = false;

        progress.setVisibility(View.GONE);

		if (success) {
			if (this.discoveryMode) {
				// Discovery mode takes the first reachable gateway from oldGateways.
				for (Gateway networkGateway : oldGateways) {
					if (networkGateway.getReachable() > 0) {
						discoveredGateway = networkGateway;
						lastConnectedSsid = ssidWhenStartingDiscovery;

						break;
					}
				}
			} else {
				ApplicationDataService service2 = ApplicationDataService.getInstance();
				Network network = service2.getNetworkById(this.clickableItemTag.getItemId());
				// Configuration mode only checks the gateway of the network being configured. A
				// reachable gateway stops the countdown and clears any failure.
				Gateway networkGateway = network.getGateway();

				if (networkGateway.getReachable() > 0) {
					discoveredGateway = networkGateway;
					lastConnectedSsid = ssidWhenStartingDiscovery;

					if (cancelTimer != null) {
						cancelTimer.cancel();
					}
					fallbackTimeoutOccured = false;
				}
			}
			reload();

			if (discoveredGateway != null) {
				// Once a gateway is known, a client thread contacts it; when data arrives, an
				// indication session starts for the active site.
				ZeptrionClient client = new ZeptrionClient(discoveredGateway.getId(), service, true, false, false, new DiscoveryDataReceivedCallback(){
					@Override
					public void onDataReceived(byte[] data, String action) {
						service.startIndicationSessionForActiveSite();
					}
				});

				Thread clientThread = new Thread( client);
				clientThread.start();
			}
		}
	}

	@Override
	protected void handleDiscoveryTimeout() {
		// Posted to the main thread because reload touches views.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post( new Runnable() {
			public void run() {
				reload();
			}
		});
	}

	@Override
	public void handleApply() {
		// Dispatches on the action chosen by the last reload; NEXT_NONE does nothing.
		switch (nextMode) {
			case NEXT_CHOOSE_NETWORKS:
				chooseNetworks();
				break;

			case NEXT_CONFIGURE_CHANNELS:
				configureChannels();
				break;

			case NEXT_RESTART_CONFIGURATION:
				handleRestartButton();
				break;

			case NEXT_CONFIGURATION_PAGE:
				String defaultTitle = "STR_CONFIGURATION";
				String clickFunction = "showConfiguration";
				ClickableItemTag clickableItemTag = new ClickableItemTag(defaultTitle, clickFunction, true);
				getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
				break;

			case NEXT_SEARCH_ACCESS_POINTS:
				searchAccessPoints();
				break;
		}
	}

	private void chooseNetworks() {
		// Opens the networks-per-gateway list for the discovered gateway; in configuration mode
		// nothing happens.
		if (this.discoveryMode) {
            ClickableItemTag localItemTag = new ClickableItemTag("", "showNetworksPerGateway", false);
            localItemTag.setEntity("Gateway");
            localItemTag.setItemId(discoveredGateway.getId());
            ItemClickListener listener = new ItemClickListener(getMainActivity(), this, false);
            listener.handleClickableItemTag(localItemTag);
		}
	}

	private void configureChannels() {
        if (discoveredGateway != null) {
        	int channelCount = 0;
        	ApplicationDataService service = ApplicationDataService.getInstance();

        	// Counts available switches of type 0. When there are any, the channel list opens;
        	// otherwise the plain configuration page opens.
        	for (Switch singleSwitch : service.getAvailableSwitches(discoveredGateway)) {
        		if (singleSwitch.getType() == 0) {
        			channelCount++;
				}
			}

            if (channelCount > 0) {
                ClickableItemTag clickableItemTag = new ClickableItemTag(discoveredGateway.getTitle(), "showChannelsPerGateway", true);
                clickableItemTag.setEntity("Gateway");
                clickableItemTag.setItemId(discoveredGateway.getId());
                ItemClickListener listener = new ItemClickListener(getMainActivity(), this, true);
                listener.handleClickableItemTag(clickableItemTag);
            } else {
                String defaultTitle = "STR_CONFIGURATION";
                String clickFunction = "showConfiguration";
                ClickableItemTag clickableItemTag = new ClickableItemTag(defaultTitle, clickFunction, true);
                getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
            }

        } else {
            // Without a gateway the page is recomputed, which drops the stale next action.
            reload();
		}
	}

	private void handleCancelTimer() {
		Handler handler = new Handler(Looper.getMainLooper());
		// Posted to the main thread from the timer thread; marking the failure makes reload show
		// the fallback page.
		handler.post( new Runnable() {
			public void run() {
				fallbackTimeoutOccured = true;
				reload();
			}
		});
	}

	private void handleRestartButton() {
		// Asks whether to set up another device: "yes" reopens the device-search assistant,
		// "cancel" goes to the configuration page.
		AlertDialog dialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
				.setTitle("")
				.setMessage(R.string.str_msg_configure_another_device_after_fail)
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String defaultTitle = "STR_CONFIGURATION";
						String clickFunction = "showConfiguration";
						ClickableItemTag clickableItemTag = new ClickableItemTag(defaultTitle, clickFunction, true);
						getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
					}
				})
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String defaultTitle = "STR_ASSISTENT";
						String clickFunction = "showInfoSearchZeptrionDevices";
						ClickableItemTag clickableItemTag = new ClickableItemTag(defaultTitle, clickFunction, true);
						getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
					}
				})
				.show();
	}

	/**
	 * Each Wi-Fi network-state change recomputes the page straight away instead of waiting for the
	 * next refresh tick.
	 */
	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			netStatusChanged();
		}
	};

	public void netStatusChanged() {
		reload();
	}

	/**
	 * Handles one scan only: it unregisters itself and clears scanInProgress, then shows the list
	 * or first asks for location permission.
	 */
	BroadcastReceiver wlanScanResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getMainActivity().unregisterReceiver(wlanScanResultsReceiver);
			scanInProgress = false;
            progress.setVisibility(View.GONE);
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				showAccessPointList();
			} else {
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		}
	};

	private void showAccessPointList() {
		WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = wifiManager.getScanResults();

		if (results != null) {
			ArrayList<String> ssidList = new ArrayList<>();

			for (ScanResult scaninfo : results) {
				// ScanResult.timestamp is in microseconds since boot, so dividing by 1000 gives
				// the same base as startScanTime. Example: a scan started at 100000 ms keeps a
				// result seen at 85000000 µs (age 15000) but drops one seen at 70000000 µs (age
				// 30000). Results seen after the scan started give a negative age and are kept.
				long age = startScanTime - (scaninfo.timestamp / 1000);
				if (scaninfo.SSID != null && NetworkUtils.isAccessPointSsid(scaninfo.SSID) && (age < 1000 * 20)) {
					ssidList.add(scaninfo.SSID);
				}
			}

			if (ssidList.size() > 0) {
				// A list already open from an earlier scan is closed before a new one is shown.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_settings_options, null);
				TextView label = (TextView) dialogLayout.findViewById(R.id.main_label);

				ListView itemListView = (ListView) dialogLayout.findViewById(R.id.items);
				itemListView.setDivider(new ColorDrawable(getResources().getColor(R.color.LIGHT_GRAY)));
				itemListView.setDividerHeight(1);

				label.setText(R.string.str_gateways_zeptrion);

				dialog = new AlertDialog.Builder(getContext(), R.style.AppThemeDialog)
						.setView(dialogLayout)
						.show();

				WlanListAdapter adapter = new WlanListAdapter(getContext(), ssidList);
				itemListView.setAdapter(adapter);
				itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dialog.dismiss();
						String ssid = (String)parent.getItemAtPosition(position);

						// On a failed switch an error names the SSID; on success the next action
						// is cleared and the spinner runs while the device network connects.
						if (!NetworkUtils.switchToZeptrionSsid(getContext(), ssid)) {
							getMainActivity().showCommunicationErrorDialog(ssid,
									getMainActivity().getString(R.string.str_msg_change_to_wlan_network_not_possible));
						} else {
							nextMode = NEXT_NONE;
							reload();
                            progress.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	}

	private void searchAccessPoints() {
		// The receiver is registered before the scan starts so the results broadcast cannot be
		// missed; scanInProgress lets onPause unregister it.
		getMainActivity().registerReceiver(wlanScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		scanInProgress = true;

		WifiManager wifiManager = (WifiManager) getMainActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Taken right before startScan as the reference for the 20-second freshness check in
		// showAccessPointList.
		this.startScanTime = SystemClock.elapsedRealtime();
		wifiManager.startScan();

        progress.setVisibility(View.VISIBLE);
	}
}
