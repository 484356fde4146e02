/*
 * Abstract base for the component that talks to gateways. It declares the lifecycle and gateway
 * request methods that subclasses implement, and it holds the constants for errors, switch types,
 * thermostat modes, commands and buttons. Its main logic, pushCommand(Action), turns an Action
 * into new target, displayed and direction values on the Action's Switch, saves that Switch
 * through ApplicationDataService and broadcasts a data-changed notice. A map of per-switch command
 * times lets isSwitchReady allow one command per 300 ms. The default scheduler and gateway-detail
 * requests run a task one second later on a Handler, and indication sessions start and stop
 * through the bound service of the static deviceManager.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.os.Handler;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance keeps its own command-time map, context and overwrite flag, while deviceManager is
 * static and shared by all instances.
 */
public abstract class SynchronizationManager {

    public static final String SynchronizationErrorDomain = "";

    //------------------------------------------------------------------------------------------
    // SYNCHRONIZATION ERROR CODES
    //------------------------------------------------------------------------------------------

    public static final int SynchronizationErrorInvalid = -1;
    /**
     * Error and warning codes for synchronization. SynchronizationErrorInvalid (-1) lies outside
     * the range 1 to 9 that the other codes use.
     */
    public static final int SynchronizationErrorNoDiscovery = 1;
    public static final int SynchronizationErrorAuthorization = 2;
    public static final int SynchronizationErrorNoWiFi = 3;
    public static final int SynchronizationErrorWrongSsid = 4;
    public static final int SynchronizationWarningGatewayIsAccessPoint = 5;
    public static final int SynchronizationTftpMaxRetriesReached = 6;
    public static final int SynchronizationWarningFirmwareNeedsUpdate = 7;
    public static final int SynchronizationServerError = 8;
    public static final int SynchronizationTermsNotAccepted = 9;

    //------------------------------------------------------------------------------------------
    // SWITCH TYPES
    //------------------------------------------------------------------------------------------

    public static final int SwitchTypeUnused = -1;     //!< NOT USED
    /**
     * pushCommand compares Switch.getType() against SwitchTypeShutters and SwitchTypeBlinds to
     * decide whether stop and step commands pin the target to the current position.
     */
    public static final int SwitchTypeUnknown = 0;     //!< UNKNOWN
    public static final int SwitchTypeLights = 1;      //!< LIGHTS
    public static final int SwitchTypePlugs = 2;       //!< PLUGS
    public static final int SwitchTypeDimLights = 3;   //!< DIMLIGHTS
    public static final int SwitchTypeRGBLights = 4;   //!< RGB_LIGHTS
    public static final int SwitchTypeBlinds = 5;      //!< BLINDS
    public static final int SwitchTypeShutters = 6;    //!< SHUTTERS
    public static final int SwitchTypeScenes = 7;      //!< SCENES
    public static final int SwitchTypeValues = 8;      //!< VALUES
    public static final int SwitchTypePriorityControl = 9; //!< PRIORITYCONTROL
    public static final int SwitchTypeThermostat = 10;//!< THERMOSTAT
    public static final int SwitchTypeWindows = 11;    //!< WINDOWS
    public static final int SwitchTypeDoors = 12;      //!< DOORS
    public static final int SwitchTypeRain = 13;       //!< RAIN
    public static final int SwitchTypeMovement = 14;   //!< MOVEMENT
    public static final int SwitchTypeSmoke = 15;      //!< SMOKE

    //------------------------------------------------------------------------------------------
    // THERMOSTAT MODE DEFINITIONS
    //------------------------------------------------------------------------------------------

    public static final int ThermostatModeMask = 0x0F;
    /**
     * Modes 1, 2, 4 and 8 are single bits, all inside ThermostatModeMask (0x0F).
     * ThermostatModeHeating (0x20) lies outside the mask, so value & ThermostatModeMask isolates
     * the mode bits and value & ThermostatModeHeating tests the heating bit separately.
     */
    public static final int ThermostatModeComfort = 1;
    public static final int ThermostatModeStandby = 2;
    public static final int ThermostatModeNight = 4;
    public static final int ThermostatModeProtection = 8;
    public static final int ThermostatModeHeating = 0x20;//!< BIT: 0=COOLING 1=HEATING

    //------------------------------------------------------------------------------------------
    // KNX RELATED VALUES
    //------------------------------------------------------------------------------------------

    public static final int KNX_PARSING_COMM_OBJECT_COUNT = 6;
    public static final int KNX_PARSING_GROUP_COUNT = 12;
    public static final int KNX_PARSING_USER_COUNT = 5;
    public static final int KNX_PARSING_ACCESS_COUNT = 12;
    public static final int KNX_PARSING_FUNCTION_COUNT = 12;

    public static final int KNX_PARSING_TOTAL_BASE = 0x0001;
    /**
     * Evaluates to 5488.
     */
    public static final int KNX_PARSING_TOTAL_SIZE = 5342+146;
    public static final int KNX_PARSING_GROUP_BASE = 0x0000;
    public static final int KNX_PARSING_GROUP_SIZE = 25;
    public static final int KNX_PARSING_USER_BASE = 0x14D0;
    public static final int KNX_PARSING_USER_SIZE = 32;
    public static final int KNX_PARSING_ACCESS_BASE = 0x1400;
    public static final int KNX_PARSING_ACCESS_SIZE = 16;
    public static final int KNX_PARSING_FUNCTION_BASE = 0x0200;


    public static final int KNX_PARSING_FUNCTION_SIZE = 32;

    //------------------------------------------------------------------------------------------
    // INDICATION SESSION
    //------------------------------------------------------------------------------------------

    public static final int INDICATION_DEBOUNCE_TIME = 2;

    //------------------------------------------------------------------------------------------
    //  PRINCIPAL METHODS
    //------------------------------------------------------------------------------------------

    public abstract void init();
    /**
     * These lifecycle, discovery and gateway operations are abstract, so each subclass supplies
     * its own transport. Only the shared bookkeeping and the default request bodies below live in
     * this class.
     */
    public abstract void uninit();
    public abstract void pause();
    public abstract void resume();
    public abstract boolean isReady();
    public abstract void discover(boolean bErase);
    public abstract boolean loadVersionFirmwareForGateway(Gateway gw);
    public abstract int requestRssiForGateway(Gateway gw);
    public abstract   boolean requestUpdateWlanSettingsForGateway(Gateway gw, String ssid, String psk, int wlanSecType);
    public abstract   boolean requestUpdateFirmwareForGateway(Gateway gw);
    public abstract   boolean requestSystemCommandForGateway(String strCommand, Gateway gw);
    public abstract boolean isDiscoveryInProgress();
    public abstract void cancel();
    /**
     * The default body only broadcasts, one second later, that the scheduler update finished. new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one, such as the main thread.
     */
    public   void requestSchedulerMode(final int nMode) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                // The context field is read when the runnable runs, one second after the call, not
                // when the runnable is posted.
                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH, context);
            }
        };

        handler.postDelayed(r, 1000);
    }
    /**
     * Like requestSchedulerMode, the default body only posts the scheduler-finished broadcast
     * after 1000 ms, with the same Looper requirement.
     */
    public   void requestUpdateScheduler(Scheduler scheduler, boolean bProgramIfDeactivated) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH, context);
            }
        };

        handler.postDelayed(r, 1000);
    }
    /**
     * Convenience overload that passes bProgramIfDeactivated = false. A subclass that overrides
     * the two-argument form therefore also changes what this one does.
     */
    public   void requestUpdateScheduler(Scheduler scheduler) {
        requestUpdateScheduler(scheduler, false);
    }
    /**
     * The default body posts the general synchronization-finished broadcast, not the scheduler
     * one, after one second.
     */
    public   void requestGetAllSchedulers(Site site) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, context);
            }
        };

        handler.postDelayed(r, 1000);
    }
    /**
     * The smart button and smart front requests do nothing here. Callers get no broadcast or
     * update from them unless a subclass overrides them.
     */
    public   void requestSmartButtonNotification(List<Integer> list) {
    }
    public   void requestSmartButtonStore(Gateway gw, Scene scene) {
    }

    public   void requestSmartButtonProgram(Site site, boolean bProgramSceneInsteadOfGroup) {
    }
    public   void requestSmartFrontIdForGateway(Gateway gw) {
    }
    public   void requestSmartFrontLed(Gateway gw) {
    }
    public   void requestSetSmartFrontLedForGateway(Gateway gw) {
    }
    /**
     * After one second, stamps the given gateway with the current date and time and saves it
     * through ApplicationDataService. The gateway object passed in is the one that is modified, so
     * gw is final for the runnable to capture it.
     */
    public   void requestGatewayDetailsForGateway(final Gateway gw) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {

                // set date-time
                DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                // DateFormat FULL/FULL uses the default locale and time zone, so the stored value
                // is human-readable text whose wording depends on the device language.
                gw.setDate(sdf.format(new Date()));

                ApplicationDataService.getInstance().updateGateway(gw);

            }
        };

        handler.postDelayed(r, 1000);
    }
    /**
     * Transport-specific send for one switch. The Action overload below does not call it; it only
     * updates local data and broadcasts.
     */
    public abstract void pushCommand(final Switch swc);
    /**
     * Applies an Action to its Switch in two steps. First, each of the Action's target, second
     * target and displayed values that is not the Float.MAX_VALUE "unset" marker is copied over.
     * Then the command code overrides fields, so the command branch wins: CommandOn with an action
     * target of 0.4 ends at 1. Codes with no branch here, such as CommandDim or the scene codes,
     * keep only the copied values.
     */
    public void pushCommand(final Action action) {
        Switch swc = action.getActionObject();

        int nCommand = action.getCommand();

        // CommandRgbDim is left out of this copy because its branch needs the switch's previous
        // target to keep the upper bytes. Copying first would overwrite them.
        if(action.getTargetValue() != Float.MAX_VALUE && nCommand != CommandRgbDim) {
            swc.setTargetValue(action.getTargetValue());
        }
        if(action.getTargetValue2() != Float.MAX_VALUE) {
            swc.setTargetValue2(action.getTargetValue2());
        }


        if(action.getDisplayedValue() != Float.MAX_VALUE) {
            swc.setDisplayedValue(action.getDisplayedValue());
        }
        if(nCommand == CommandOn) {
            swc.setTargetValue(1);
        }
        else if(nCommand == CommandOff) {
            swc.setTargetValue(0);
        }
        else if(nCommand == CommandToggle) {
            // Toggle reads the target after the copy above. An Action target of 0.7 therefore
            // makes the switch turn to 0, while a target of 0 or below makes it 1.
            swc.setTargetValue(swc.getTargetValue() > 0 ? 0 : 1);
        }
        else if(nCommand == CommandRgbDim) {
            // keep the upper bits, replace the lowest byte with the dim level
            int nValue = ((int)(swc.getTargetValue()) & 0xFFFFFF00) | (int)(action.getTargetValue() * 255);
            // Example: a previous target of 0x00FF8000 and an action target of 0.5 give
            // (int)(127.5) = 127 = 0x7F, so the new target is 0x00FF807F. An action target above
            // 1, such as 2.0, gives 510 = 0x1FE, which also sets bits above the lowest byte.
            swc.setTargetValue(nValue);
        }
        else if(nCommand == CommandDown) {
            // Down sets direction -1. If the target was above zero it becomes 0.01 rather than 0;
            // a target already at 0 or below is left unchanged.
            swc.setUpDown(-1);
            if(swc.getTargetValue() > 0) {
                swc.setTargetValue(0.01f);
            }
        }
        else if(nCommand == CommandUp) {
            swc.setUpDown(1);
            swc.setTargetValue(1);
        }
        else if(nCommand == CommandBlindsDown) {
            // The blinds commands map the other way round from Up/Down: BlindsDown sets target 1
            // and BlindsUp sets target 0, with the same direction values of -1 and 1.
            swc.setUpDown(-1);
            swc.setTargetValue(1);
        }
        else if(nCommand == CommandBlindsUp){
            swc.setUpDown(1);
            swc.setTargetValue(0);
        }
        else if(nCommand == CommandBlindsStepDown) {
            // Step commands, like CommandStop, freeze a shutter or blind at its current position
            // and clear the direction. Other switch types keep their target and only get direction
            // 0.
            if(swc.getType() == SwitchTypeShutters || swc.getType() == SwitchTypeBlinds) {
                swc.setTargetValue(swc.getPosition());
            }
            swc.setUpDown(0);
        }
        else if(nCommand == CommandBlindsStepUp) {
            if(swc.getType() == SwitchTypeShutters || swc.getType() == SwitchTypeBlinds) {
                swc.setTargetValue(swc.getPosition());
            }
            swc.setUpDown(0);
        }
        else if(nCommand == CommandClimateTemp) {
            // The target stays as copied from the Action. Only the displayed temperature is
            // recomputed from it by the Switch.
            swc.setDisplayedValue(swc.displayedTemperatureForTargetTemperature(swc.getTargetValue()));
        }
        else if(nCommand == CommandClimateComfort) {
            // 33 is 0x20 | 1, the bits of ThermostatModeHeating and ThermostatModeComfort
            // combined. Likewise, 34, 36 and 40 below add 0x20 to the standby, night and
            // protection values 2, 4 and 8.
            swc.setTargetValue2(33);
            swc.setDisplayedValue(swc.displayedTemperatureForTargetTemperature(swc.getTargetValue()));
        }
        else if(nCommand == CommandClimateStandby) {
            swc.setTargetValue2(34);
            swc.setDisplayedValue(swc.displayedTemperatureForTargetTemperature(swc.getTargetValue()));
        }
        else if(nCommand == CommandClimateNight) {
            swc.setTargetValue2(36);
            swc.setDisplayedValue(swc.displayedTemperatureForTargetTemperature(swc.getTargetValue()));
        }
        else if(nCommand == CommandClimateProtection) {
            swc.setTargetValue2(40);
            swc.setDisplayedValue(swc.displayedTemperatureForTargetTemperature(swc.getTargetValue()));
        }
        else if(nCommand == CommandAuto) {
            // Auto sets the target to 0.5 and leaves the direction as it was.
            swc.setTargetValue(0.5f);
        }
        else if(nCommand == CommandStop) {
            if(swc.getType() == SwitchTypeShutters || swc.getType() == SwitchTypeBlinds) {
                swc.setTargetValue(swc.getPosition());
            }
            swc.setUpDown(0);
        }

        // The switch is saved before the broadcast. The broadcast carries only the type string and
        // the switch id, not the values.
        ApplicationDataService.getInstance().updateSwitch(swc);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", swc.getId(), this.context);
    }
    /**
     * A switch is ready when it has no recorded command (timestamp 0) or when at least 300 ms have
     * passed since its last one. Example: a last command at 10,000 ms and a current time of 10,250
     * ms give 250 < 300, so false; at 10,300 ms it is true. Stored times must come from
     * System.currentTimeMillis for this difference to hold.
     */
    public boolean isSwitchReady(long nSwitchId) {
        long lastCommandDate = this.getDateOfLastCommandForSwitch(nSwitchId);
        long timeElapsed     = System.currentTimeMillis() - lastCommandDate;
        if(lastCommandDate == 0 || timeElapsed >= 300) {
            return true;
        }

        return false;
    }
    /**
     * Records the time of a switch's latest command, replacing any earlier entry. Pass
     * milliseconds from System.currentTimeMillis so isSwitchReady can compare them.
     */
    public void setDateOfLastCommandForSwitch(long nSwitchId, long nTimestamp) {
        this.dateOfLastCommandForSwitches.put(nSwitchId, nTimestamp);
    }

    /**
     * Returns 0 for a switch with no entry, which isSwitchReady treats as ready. A stored 0 cannot
     * be told apart from no entry.
     */
    public long getDateOfLastCommandForSwitch(long nSwitchId) {
        if(this.dateOfLastCommandForSwitches.containsKey(nSwitchId)) {
            return this.dateOfLastCommandForSwitches.get(nSwitchId);
        }
        return 0;
    }

    /**
     * Plain accessor; this class attaches no behaviour to the flag.
     */
    public boolean isOverwriteLocalData() {
        return overwriteLocalData;
    }

    public void setOverwriteLocalData(boolean overwriteLocalData) {
        this.overwriteLocalData = overwriteLocalData;
    }

    /**
     * True only when there is an active site and at least one of its available gateways reports
     * getReachable() == 1. No active site or an empty gateway list gives false, and the loop stops
     * at the first reachable gateway.
     */
    public boolean shouldStayConnected() {
        Site site = ApplicationDataService.getInstance().getActiveSite();
        if (site == null)
            return false;

        List<Gateway> availableGateways = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());

        Boolean isConnectedForIndications = false;

        for (Gateway gw : availableGateways) {
            if (gw.getReachable() == 1) {
                isConnectedForIndications = true;
                break;
            }
        }

        return isConnectedForIndications;
    }



    /**
     * Starts the indication session for the active site through the bound service. If the service
     * is not bound or is null, nothing happens and no error is reported. deviceManager itself must
     * already be assigned, since it is dereferenced without a check.
     */
    public void startIndications() {
        if (deviceManager.isServiceBound() && deviceManager.getService() != null)
            deviceManager.getService().startIndicationSessionForActiveSite();
    }


    /**
     * Mirrors startIndications with the same bound and null guards. Calling it while the service
     * is not bound does nothing.
     */
    public void stopIndications() {

        if (deviceManager.isServiceBound() && deviceManager.getService() != null)
            deviceManager.getService().stopIndicationSessionForActiveSite();

    }


    /**
     * Maps a switch id to the time in milliseconds of its last command. There is one entry per
     * switch, and each setDateOfLastCommandForSwitch call overwrites it.
     */
    protected HashMap<Long, Long> dateOfLastCommandForSwitches = new HashMap<>();
    /**
     * Context used by pushCommand and the delayed request methods for their local broadcasts. It
     * is not assigned in this class, so a subclass must set it before those methods run.
     */
    protected Context context;
    protected boolean overwriteLocalData;





    public final static int FIRMWARE_UPDATE_IS_RUNNING_ACTIVE = 1;
    public final static int FIRMWARE_UPDATE_IS_RUNNING_REBOOT = 2;
    public final static String FIRMWARE_UPDATE_IS_RUNNING = "FirmwareUpdateIsRunning";
    public final static String LAST_NEEDS_FIRMWARE_UPDATE_PROMPT_TIME = "LastNeedsFirmwareUpdatePromptTime";




    /**
     * Returns whatever deviceManager currently holds, without the isServiceBound and null checks
     * that startIndications makes. Callers should apply those checks themselves.
     */
    public CommonService getService() {
        return deviceManager.getService();
    }

    /**
     * Static, so one DeviceManager is shared by every instance and subclass. Assigning it from any
     * instance changes it for all of them.
     */
    protected static DeviceManager deviceManager;

    /**
     * The basic command codes are not in declaration order (CommandUp is 5, CommandDown is 6), and
     * 4 has no constant. Always compare against the named constants.
     */
    public static final int CommandStop = 0;
    public static final int CommandOn = 1;
    public static final int CommandOff = 2;
    public static final int CommandToggle = 3;
    public static final int CommandDown = 6;
    public static final int CommandUp = 5;
    public static final int CommandDim = 7;
    public static final int CommandLongFrame = 15;
    public static final int CommandSelectOn = 8;
    public static final int CommandSelectOff = 9;
    public static final int CommandReserved1 = 10;
    public static final int CommandReserved2 = 11;
    public static final int CommandReserved3 = 12;
    public static final int CommandReserved4 = 13; // Reserved
    public static final int CommandReserved5 = 14; // Reserved

    // Scene commands (bytes: related to hex number)
    public static final int CommandRecallScene1 = 0x10;
    /**
     * Recall scene n is 0x10 + (n - 1), so scene 1 is 0x10 and scene 16 is 0x1F. Store uses 0x20
     * and delete uses 0x30 in the same way: the high nibble picks the operation and the low nibble
     * the scene.
     */
    public static final int CommandRecallScene2 = 0x11;
    public static final int CommandRecallScene3 = 0x12;
    public static final int CommandRecallScene4 = 0x13;
    public static final int CommandRecallScene5 = 0x14;
    public static final int CommandRecallScene6 = 0x15;
    public static final int CommandRecallScene7 = 0x16;
    public static final int CommandRecallScene8 = 0x17;
    public static final int CommandRecallScene9 = 0x18;
    public static final int CommandRecallScene10 = 0x19;
    public static final int CommandRecallScene11 = 0x1a;
    public static final int CommandRecallScene12 = 0x1b;
    public static final int CommandRecallScene13 = 0x1c;
    public static final int CommandRecallScene14 = 0x1d;
    public static final int CommandRecallScene15 = 0x1e;
    public static final int CommandRecallScene16 = 0x1f;

    // Scene commands (bytes: related to hex number)
    public static final int CommandStoreScene1 = 0x20;
    public static final int CommandStoreScene2 = 0x21;
    public static final int CommandStoreScene3 = 0x22;
    public static final int CommandStoreScene4 = 0x23;
    public static final int CommandStoreScene5 = 0x24;
    public static final int CommandStoreScene6 = 0x25;
    public static final int CommandStoreScene7 = 0x26;
    public static final int CommandStoreScene8 = 0x27;
    public static final int CommandStoreScene9 = 0x28;
    public static final int CommandStoreScene10 = 0x29;
    public static final int CommandStoreScene11 = 0x2a;
    public static final int CommandStoreScene12 = 0x2b;
    public static final int CommandStoreScene13 = 0x2c;
    public static final int CommandStoreScene14 = 0x2d;
    public static final int CommandStoreScene15 = 0x2e;
    public static final int CommandStoreScene16 = 0x2f;

    public static final int CommandDeleteScene1 = 0x30;
    public static final int CommandDeleteScene2 = 0x31;
    public static final int CommandDeleteScene3 = 0x32;
    public static final int CommandDeleteScene4 = 0x33;
    public static final int CommandDeleteScene5 = 0x34;
    public static final int CommandDeleteScene6 = 0x35;
    public static final int CommandDeleteScene7 = 0x36;
    public static final int CommandDeleteScene8 = 0x37;
    public static final int CommandDeleteScene9 = 0x38;
    public static final int CommandDeleteScene10 = 0x39;
    public static final int CommandDeleteScene11 = 0x3a;
    public static final int CommandDeleteScene12 = 0x3b;
    public static final int CommandDeleteScene13 = 0x3c;
    public static final int CommandDeleteScene14 = 0x3d;
    public static final int CommandDeleteScene15 = 0x3e;
    public static final int CommandDeleteScene16 = 0x3f;

    public static final int CommandIdle = -1;

    //Blinds commands.
    public static final int CommandBlindsUp			 		= 257;
    /**
     * The blinds, climate, RGB, metadata and scene-group codes sit in separate ranges (257 and up,
     * 2001 and up, 3000, 10000 and up, 7000 and up) above the one-byte codes, so pushCommand can
     * tell them apart by plain equality.
     */
    public static final int CommandBlindsDown 				= 258;
    public static final int CommandBlindsStepUp     		= 261;
    public static final int CommandBlindsStepDown           = 262;
    public static final int CommandAuto                     = 9000;

    //Climate Commands
    public static final int CommandClimateTemp				= 2001;
    public static final int CommandClimateMode 			    = 2002;

    public static final int CommandClimateComfort        	= 2003;
    public static final int CommandClimateStandby        	= 2004;
    public static final int CommandClimateNight          	= 2005;
    public static final int CommandClimateProtection		= 2006;

    //RGB Commands
    public static final int CommandRgbDim 					= 3000;
    public static final int CommandTargetValues 			= 1000;


    public static final int CommandChangeGroup				= 10001;
    public static final int CommandChangeTitle    			= 10000;
    public static final int CommandChangeType				= 10002;
    public static final int CommandChangeSymbol				= 10003;

    //Scene commands
    public static final int CommandRecallScene				= 7000;
    public static final int CommandStoreScene				= 7001;

    public static final int PORT_NUMBER = 51235;

    public static final int INVALID_RSSI 					    = -1000;

    public static final int MAX_SCHEDULER_EVENT_JOB         = 24;

    public static final String ALERT_WHEN_ZEPTRION_FIRMWARE_VERSION_OLDER_THAN = "01.08.10";
    public static final String CURRENT_ZEPTRION_FIRMWARE_VERSION = "01.08.16";

    public final static float MIN_BATTERY_LEVEL_FOR_FIRMWARE_UPDATE = 0.3f;
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which still fits in an int.
     */
    public final static int TIME_BETWEEN_ASKING_FOR_FIRMWARE_UPDATE = 60 * 60 * 24 * 1000; //24h ..

    public static final String SSID_PASSWORD_KEY  = "SsidPasswordFor_%@";


    //------------------------------------------------------------------------------------------
    // SMARTFRONT BUTTONS COMMANDS
    //------------------------------------------------------------------------------------------

    public static final int BUTTON_ON = 1;
    /**
     * Button codes overlap numerically with command codes: BUTTON_ON is 1 like CommandOn, and
     * BUTTON_UP is 3 like CommandToggle. The two sets must not be mixed.
     */
    public static final int BUTTON_OFF = 2;
    public static final int BUTTON_UP = 3;
    public static final int BUTTON_DOWN = 4;
    public static final int BUTTON_AUTO = 5;
    public static final int BUTTON_S1 = 6;
    public static final int BUTTON_S2 = 7;
    public static final int BUTTON_OPEN = 8;
    public static final int BUTTON_CLOSE = 9;
}
