/*
 * Connects to ZeptrionService through a bound service and forwards discovery and command calls to
 * it. Actions pushed before the binding completes are buffered and handed over in order when
 * onServiceConnected runs; after that they go straight to the service. While the service reference
 * is null, discovery and pause requests do nothing.
 */
package ch.feller.common.communication.zeptrion;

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

public class ZeptrionDeviceManager extends DeviceManager implements ServiceConnection {

    private Context context;
    private ZeptrionService service;

    /**
     * Holds actions pushed while no service is bound. It is emptied after each connection flushes
     * it.
     */
    private List<Action> pendingCommands = null;

    public ZeptrionDeviceManager(Context context) {
        super();
        this.context = context;
        pendingCommands = new ArrayList<Action>();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = (ZeptrionService) ((CommonService.CommonServiceBinder) service).getService();
        for (Action action : pendingCommands) {
            this.service.pushCommand(action);
        }
        pendingCommands.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        service = null;
    }

    @Override
    public void init() {
        Intent intent = new Intent(context, ZeptrionService.class);
        // The binding delivers the service asynchronously, and startService keeps the service
        // running independently of the binding.
        isBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        context.startService(intent);
    }

    @Override
    public void uninit() {
        if (service != null) {
            service.stopDiscovery();
        }

        Intent intent = new Intent(context, ZeptrionService.class);
        context.stopService(intent);

        // Unbinds only if bindService reported success, which isBound records.
        if (isBound) {
            context.unbindService(this);
        }
        isBound = false;
    }

    @Override
    public void pause() {
        if (service != null) {
            service.stopDiscovery();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void discover() {
        if (service != null) {
            service.discover();
        }
    }

    public void pushCommand(Action action) {
        if (service != null) {
            service.pushCommand(action);
        } else {
            pendingCommands.add(action);
        }
    }

    @Override
    public ZeptrionService getService() {
        return service;
    }
}
