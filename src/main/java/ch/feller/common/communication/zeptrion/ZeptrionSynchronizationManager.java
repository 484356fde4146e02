package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.TftpServer;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;

import java.util.List;

/**
 * Routes synchronization requests either to the Zeptrion service or, for demo sites, to the
 * superclass. While the service is not bound, requests that need it are dropped or return false or
 * -1000.
 */
public class ZeptrionSynchronizationManager extends SynchronizationManager {

	/**
	 * Delta time between th RSSI requests
	 */
	public static final int TIME_BETWEEN_RSSI_REQUESTS = 8000;

	/**
	 * the initial timeout for starting a OTAU
	 */
	public static final int OTAU_INITIAL_TIMEOUT = 50000;

	/**
	 * TFTP server, started on init and resume
	 */
	private TftpServer tftpServer;

	/**
	 * @param context the context
	 */
	public ZeptrionSynchronizationManager(Context context) {
		this.context = context;
		// A device manager that is already set is kept. One is only created when the field is
		// still null.
		if (deviceManager == null) {
			deviceManager = new ZeptrionDeviceManager(context);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReady() {
		return deviceManager.isBound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDiscoveryInProgress() {

		// The service is null until the device manager has bound it, and that case counts as no
		// discovery running.
		if (((ZeptrionDeviceManager)deviceManager).getService() != null) {
			return ((ZeptrionDeviceManager)deviceManager).getService().isDiscoveryInProgress();
		}
		else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void discover(boolean storageOnly) {
		// Real discovery runs for storage-only requests, when no site is active, or when the
		// active site is not a demo site. A demo site instead marks each of its available gateways
		// reachable, stores it and broadcasts sync info 2.
		if (storageOnly || ApplicationDataService.getInstance().getActiveSite() == null
				|| !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
			performDiscovery();
		} else {
			List<Gateway> gws = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());

			for (Gateway gw : gws) {
				gw.setReachable(1);
				ApplicationDataService.getInstance().updateGateway(gw);
			}

			ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_FINISH, context);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
		if (deviceManager.isServiceBound()) {
			deviceManager.pause();
		}
	}

	/**
	 * Pushes a Action.
	 *
	 * @param action
	 *            the Action
	 */
	@Override
	public void pushCommand(Action action) {
		// The command is copied onto the switch before dispatch. A switch without a gateway sends
		// nothing. A gateway with no site, or with a demo site, goes to the superclass.
		Switch shtter = action.getActionObject();
		shtter.setCommand(action.getCommand());

		if (shtter.getGateway() != null) {
			Site site =  shtter.getGateway().getSite();
			if (site != null && !site.isDemoSite()) {
				((ZeptrionDeviceManager)deviceManager).pushCommand(action);
			} else {
				super.pushCommand(action);
			}
		}
	}


	@Override
	public void pushCommand(Switch shtter) {
		// Packs the switch's id, target values and command into an Action, so it takes the same
		// demo and gateway routing as pushCommand(Action).
		Action action = new Action();
		action.setActionObjectId(shtter.getId());
		action.setTargetValue(shtter.getTargetValue());
		action.setTargetValue2(shtter.getTargetValue2());
		action.setCommand(shtter.getCommand());
		pushCommand(action);
	}

	/**
	 * Performs the discovery procedure
	 */
	private void performDiscovery() {
		deviceManager.discover();
	}

	/**
	 * Requests the Rssi parameter for a Gateway
	 * @param gw the Gateway
	 */
	@Override
	public int requestRssiForGateway(final Gateway gw) {
		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
			if (service != null) {
				return service.requestRssiForGateway(gw);
			}
		}

		// Fallback RSSI when the device manager is not a Zeptrion one or its service is not bound.
		return -1000;
	}

	/**
	 * Updates the WLAN settings of a Gateway
	 * @param gw the Gateway
	 * @param newSsid the new SSID
	 * @param newPassword the new password
	 * @param newSecurity the new security
	 * @return success or not
	 */
	@Override
	public boolean requestUpdateWlanSettingsForGateway(Gateway gw, String newSsid, String newPassword, int newSecurity) {
		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
			if (service != null) {
				return service.requestUpdateWlanSettingsForGateway(gw, newSsid, newPassword, newSecurity);
			}
		}

		return false;
	}

	/**
	 * Request that a System Command is sent to a Gateway
	 * @param command the System Command
	 * @param gw the gateway
	 * @return success or not
	 */
	@Override
	public boolean requestSystemCommandForGateway(String command, Gateway gw) {
		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
			if (service != null) {
				return service.requestSystemCommandForGateway(command, gw);
			}
		}

		return false;
	}

	/**
	 * Sends a Firmware Update to a Gateway
	 * @param gw the Gateway
	 * @return success or not
	 */
	@Override
	public boolean requestUpdateFirmwareForGateway(Gateway gw) {
		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
			if (service != null) {
				return service.requestUpdateFirmwareForGateway(gw);
			}
		}

		return false;
	}

	/**
	 * Always reports success without contacting the gateway.
	 */
	@Override
	public boolean loadVersionFirmwareForGateway(Gateway gw) {
		return true;
	}

	/**
	 * Request a Netscan done by a Gateway
	 *
	 * @param gw the Gateway
	 */
	public void requestNetscanForGateway(final Gateway gw)
	{
		if (deviceManager instanceof ZeptrionDeviceManager) {
			// Runs on its own thread so the caller is not blocked by the netscan. Sync info 3 is
			// broadcast afterwards even when no service was available.
			new Thread(new Runnable() {
				@Override
				public void run() {

					ZeptrionService service = ((ZeptrionDeviceManager) deviceManager).getService();
					if (service != null) {
						service.requestNetscanForGateway(gw);
					}
					ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, context);
				}
			}).start();
		}
	}


	/**
	 * Sets the scheduler mode
	 * @param schedulerMode on or off
	 */
	@Override
	public void requestSchedulerMode(int schedulerMode) {
		// With no active site the request goes to the service, not to the superclass.
		if (ApplicationDataService.getInstance().getActiveSite() != null && ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
			super.requestSchedulerMode(schedulerMode);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
				if (service != null) {
					service.requestSchedulerMode(schedulerMode);
				}
			}
		}
	}


	/**
	 * Requests to create a new schedule or update a existing schedule
	 * @param schedule the schedule
	 * @param activateScheduler whether to activate the scheduler
	 */
	@Override
	public void requestUpdateScheduler(Scheduler schedule, boolean activateScheduler) {
		if (ApplicationDataService.getInstance().getActiveSite() != null && ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
			super.requestUpdateScheduler(schedule, activateScheduler);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
				if (service != null) {
					service.requestUpdateScheduler(schedule, activateScheduler);
				}
			}
		}

	}

	/**
	 * Requests all schedulers for all gateways at the site
	 * @param site the site
	 */
	@Override
	public void requestGetAllSchedulers(Site site) {
		// The site must not be null, since it is dereferenced before any check.
		if (site.isDemoSite()) {
			super.requestGetAllSchedulers(site);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
				if (service != null) {
					service.requestGetAllSchedulers(site);
				}
			}
		}

	}


	/**
	 * Requests the devices assigned to a gateway
	 * @param gw the Gateway
	 */
	@Override
	public void requestGatewayDetailsForGateway(Gateway gw) {
		// Both the gateway and its site must be non-null here.
		if (gw.getSite().isDemoSite()) {
			super.requestGatewayDetailsForGateway(gw);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager) deviceManager).getService();
				if (service != null) {
					service.requestGatewayDetailsForGateway(gw);
				}
			}
		}
	}

	/**
	 * Requests all devices assigned to a gateway (Smart Front mode)
	 * @param gw the gateway
	 */
	@Override
	public void requestSmartFrontIdForGateway(Gateway gw) {
		if (gw.getSite().isDemoSite()) {
			super.requestSmartFrontIdForGateway(gw);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager)deviceManager).getService();
				if (service != null) {
					service.requestSmartFrontIdForGateway(gw);
				}
			}
		}

	}


	/**
	 * Requests the Smart Front Leds
	 * @param gw gateway
	 */
	@Override
	public void requestSmartFrontLed(Gateway gw) {
		if (gw.getSite().isDemoSite()) {
			super.requestSmartFrontLed(gw);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager) deviceManager).getService();
				if (service != null) {
					service.requestSmartFrontLedForGateway(gw);
				}
			}
		}
	}


	/**
	 * use the smart button program
	 * @param site the site
	 * @param use_program whether to use the program
	 */
	@Override
	public void requestSmartButtonProgram(Site site, boolean use_program) {
		if (site.isDemoSite()) {
			super.requestSmartButtonProgram(site, use_program);
		} else {
			if (deviceManager instanceof ZeptrionDeviceManager) {
				ZeptrionService service = ((ZeptrionDeviceManager) deviceManager).getService();
				if (service != null) {
					service.requestSmartButtonProgram(site, use_program);
				}
			}
		}
	}

	/**
	 * Set Smart button notification
	 * @param addresses target addresses
	 */
	@Override
	public void requestSmartButtonNotification(List<Integer> addresses) {

		// There is no demo-site branch here: without a bound service the request is dropped.
		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service = ((ZeptrionDeviceManager) deviceManager).getService();
			if (service != null) {
				service.requestSmartButtonNotification(addresses);
			}
		}
	}


	/**
	 * @param gw gateway
	 * @param scene scene
	 */
	@Override
	public void requestSmartButtonStore(Gateway gw, Scene scene) {

		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service;
			if ((service = ((ZeptrionDeviceManager) deviceManager).getService()) != null) {
				service.requestSmartButtonStore(gw, scene);
			}
		}
	}

	/**
	 * Request to set the LEDs of the given Gateway
	 * @param gw the Gateway
	 */
	@Override
	public void requestSetSmartFrontLedForGateway(Gateway gw) {
		if (deviceManager instanceof ZeptrionDeviceManager) {
			ZeptrionService service = ((ZeptrionDeviceManager) deviceManager).getService();
			if (service != null) {
				service.requestSetSmartFrontLedForGateway(gw);
			}
		}
	}

	@Override
	public void init() {
		// Binding only happens once; repeated init calls skip it while the service is bound.
		if (!deviceManager.isServiceBound()) {
			deviceManager.init();
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext());
		int firmwareIsUpdating = preferences.getInt("FirmwareUpdateIsRunning", 0);
		// A stored flag of 1 becomes 2 on init. Any other value is left unchanged.
		if (firmwareIsUpdating == 1) {
			PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext()).edit().putInt("FirmwareUpdateIsRunning",
					2).apply();
		}

		// The TFTP server is created and started on every init; a running earlier one is stopped first.
		if (tftpServer != null) {
			tftpServer.stopServer();
		}
		tftpServer = new TftpServer(this.context);
		tftpServer.startServer(null);
	}

	@Override
	public void uninit() {
		if (deviceManager.isServiceBound()) {
			deviceManager.uninit();
		}

		// tftpServer is only assigned in init, so init must have run before uninit.
		tftpServer.stopServer();
	}

	@Override
	public void pause() {
		if (deviceManager.isServiceBound()) {
			deviceManager.pause();
		}
	}

	@Override
	public void resume() {
		if (deviceManager.isServiceBound()) {
			deviceManager.resume();
		}

		// tftpServer is null before the first init, and resume then leaves it alone. Otherwise
		// only an existing, stopped server is restarted.
		if (tftpServer != null && !tftpServer.isRunning()) {
			tftpServer.startServer(null);
		}
	}


	/**
	 * get the TFTP server, for start stop and other things
	 *
	 * @return server
	 */
	public TftpServer getTftpServer() {
		return tftpServer;
	}
}
