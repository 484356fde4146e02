/*
 * Adapts the generic SynchronizationManager to KNX by delegating lifecycle, discovery and command
 * calls to a KnxDeviceManager held in the inherited deviceManager field. Lifecycle calls are
 * forwarded only when the bind state fits; for example, init binds only if not already bound. Demo
 * sites are handled without the network: discovery marks their gateways reachable and commands go
 * to the superclass. loadVersionFirmwareForGateway fetches gateway details over REST, stores the
 * raw response in the site's gateway info file and reads the firmware and hardware type from it.
 */
package ch.feller.common.communication.knx;

import android.content.Context;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.discovery.json.KnxJsonServerDetailsResponse;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.ExportUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class KnxSynchronizationManager extends SynchronizationManager {
    public KnxSynchronizationManager(Context context) {
        this.context = context;
        // A device manager is created only when the inherited field is still null, so one that
        // already exists is reused.
        if (deviceManager == null)
            deviceManager = new KnxDeviceManager(context);
    }

    @Override
    public void init() {
        if (!deviceManager.isServiceBound())
            deviceManager.init();
    }

    @Override
    public void uninit() {
        if (deviceManager.isServiceBound())
            deviceManager.uninit();
    }

    @Override
    public void pause() {
        if (deviceManager.isServiceBound())
            deviceManager.pause();
    }

    @Override
    public void resume() {
        if (deviceManager.isServiceBound())
            deviceManager.resume();
    }

    @Override
    public boolean isReady() {
        // Ready means the bind request succeeded. The service reference may still be pending, in
        // which case KnxDeviceManager queues commands.
        return deviceManager.isBound();
    }

    @Override
    public boolean isDiscoveryInProgress() {
        // Reports false until the service connection has delivered the KnxService.
        if (((KnxDeviceManager) deviceManager).getService() != null)
            return ((KnxDeviceManager) deviceManager).getService().isDiscoveryInProgress();

        return false;
    }

    @Override
    public void discover(boolean onDemand) {
        // Because && binds tighter than ||, real discovery runs unless a demo site is active and
        // the call is not an on-demand one with discovery enabled. For example, a demo site with
        // onDemand true and discovery enabled still performs network discovery, while the same
        // site with onDemand false takes the else branch.
        if (onDemand && !SettingsManager.getInstance().isDiscoveryDisabled()
                || ApplicationDataService.getInstance().getActiveSite() == null
                || !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
            performDiscovery();
        } else {
            // Demo gateways are simply marked reachable and the finish broadcast is sent at once,
            // so listeners get the same end-of-discovery signal as after a real search.
            for (Gateway gateway : ApplicationDataService.getInstance()
                    .getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                gateway.setReachable(1);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
            ContextUtils.sendLocalBroadcastForSyncInfo(
                    CommonApplication.BUNDLE_INFO_DISCOVERY_DID_FINISH,
                    context);
        }
    }

    @Override
    public void cancel() {
        // Cancelling maps to pause, which stops a running discovery in the service.
        if (deviceManager.isServiceBound())
            deviceManager.pause();
    }

    @Override
    public void pushCommand(Action action) {
        // The command is copied onto the action object before routing, so both the KNX path and
        // the demo path see it there.
        action.getActionObject().setCommand(action.getCommand());
        if (!action.getActionObject().getGateway().getSite().isDemoSite()) {
            ((KnxDeviceManager) deviceManager).pushCommand(action);
        } else {
            super.pushCommand(action);
        }
    }

    @Override
    public void pushCommand(Switch switc) {
        // Wraps the switch's id, both target values and its command in a new Action and sends it
        // through pushCommand(Action), which applies the same demo-site routing.
        Action action = new Action();
        action.setActionObjectId(switc.getId());
        action.setTargetValue(switc.getTargetValue());
        action.setTargetValue2(switc.getTargetValue2());
        action.setCommand(switc.getCommand());

        pushCommand(action);
    }

    @Override
    public boolean requestUpdateFirmwareForGateway(Gateway gateway) {
        return false;
    }

    @Override
    public boolean requestUpdateWlanSettingsForGateway(Gateway gateway, String ssid,
                                                       String password, int encryption) {
        return false;
    }

    @Override
    public boolean loadVersionFirmwareForGateway(Gateway gateway) {

        String result = "";
        // The details request uses a timeout of 10 * 1000 ms, that is 10 seconds.
        try {
            // On an I/O failure the method returns false and leaves the info file untouched.
            result = RestClient.getResult(KnxService.getServerItemForGateway(gateway), 10 * 1000);
        } catch (IOException e) {
            return false;
        }

        // export response to files dir
        File f = ExportUtils.getGatewayInfoFile(gateway.getSite());

        // Errors while opening or writing the file are ignored, so the info file may be missing or
        // partial while parsing below still uses the in-memory result.
        OutputStream os = null;
        try {
            os = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
        }
        if (os != null) {
            try {
                os.write(result.getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
            } finally {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        // export end
        Gson gson = new Gson();
        KnxJsonServerDetailsResponse deviceDetails = null;
        try {
            // A malformed response leaves deviceDetails null, and the method then returns false
            // without touching the gateway's firmware.
            deviceDetails = gson.fromJson(result, KnxJsonServerDetailsResponse.class);

        } catch (Exception e) {

        }
        if (deviceDetails != null && deviceDetails.getData() != null) {
            // The firmware is set only on the passed gateway object; this method does not save it.
            gateway.setFirmware(deviceDetails.getData().getFirmwareVersion());
            // Check the validHardwareType of device channel
            return deviceDetails.getData().getHardwareType().equals(validHardwareType);
        } else {
            return false;
        }
    }

    @Override
    public boolean requestSystemCommandForGateway(String command,
                                                  Gateway gateway) {
        return false;
    }

    @Override
    public int requestRssiForGateway(Gateway gateway) {
        return 0;
    }

    private void performDiscovery() {
        deviceManager.discover();
    }

    /**
     * This list is compared with equals against the reported hardware type. A List equals only
     * another List with the same elements in the same order, so element order and the repeated 0
     * matter when the compared value is a list.
     */
    public static final ArrayList<Integer> validHardwareType = new ArrayList<>(
            Arrays.asList(0,
                    0,
                    30,
                    5,
                    20,
                    24));

}
