/*
 * Connects the app to KnxService through an Android service binding and forwards discovery and
 * command calls to it. init both binds and starts the service, and uninit stops it and unbinds.
 * Until onServiceConnected delivers the service reference, and again after a disconnect,
 * pushCommand queues actions in pendingCommands. The queue is replayed in insertion order once the
 * reference arrives. Calls that need the reference, such as pause and discover, do nothing while
 * it is null.
 */
package ch.feller.common.communication.knx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ch.feller.common.communication.CommonService;
import ch.feller.common.communication.DeviceManager;
import ch.feller.common.data.Action;

import java.util.ArrayList;
import java.util.List;

public class KnxDeviceManager extends DeviceManager implements ServiceConnection {

    private KnxService service;
    private boolean isBound;
    private Context context;

    /**
     * Holds commands received while no service reference is held; it is emptied after each replay
     * in onServiceConnected.
     */
    private List<Action> pendingCommands = null;

    public KnxDeviceManager(Context context) {
        this.context = context;
        pendingCommands = new ArrayList<>();
    }

    /**
     * Updates the service reference and pushes the pending commands when service is bound
     */
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder boundService) {

        // The binder is cast to CommonService.CommonServiceBinder, so the connection only works
        // when KnxService hands out that binder type.
        service = (KnxService) ((CommonService.CommonServiceBinder) boundService)
                .getService();

        for (Action action : pendingCommands)
            service.pushCommand(action);

        pendingCommands.clear();
    }

    /**
     * Resets the service reference when service gets unbound
     */
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        service = null;
    }

    @Override
    public void init() {
        Intent bindIntent = new Intent(context, KnxService.class);

        // isBound records whether the bind request was accepted, not whether the connection has
        // arrived, so service can still be null while isBound is true.
        isBound = context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);

        // Starting the service as well as binding it keeps it running apart from this binding
        // until uninit calls stopService.
        context.startService(bindIntent);
    }

    @Override
    public void uninit() {
        Intent bindIntent = new Intent(context, KnxService.class);
        context.stopService(bindIntent);

        if (isBound)
            context.unbindService(this);

        isBound = false;
    }

    @Override
    public void pause() {
        if (service != null)
            service.stopDiscovery();
    }

    @Override
    public void resume() {
        //do nothing for now
    }

    @Override
    public void discover() {
        if (service != null)
            service.discover();
    }

    @Override
    public boolean isServiceBound() {
        return isBound;
    }

    @Override
    public boolean isBound() {
        return isBound;
    }

    public void pushCommand(Action action) {

        // While the service reference is null, for example before the first connection or after a
        // disconnect, the action waits in pendingCommands instead of being dropped.
        if (service != null)
            service.pushCommand(action);
        else
            pendingCommands.add(action);
    }

    @Override
    public KnxService getService() {
        return service;
    }
}
