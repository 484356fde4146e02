package ch.feller.common.adapters;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.listeners.switchRelated.ToggleButtonClickListener;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.Collections;

/**
 * Adapter for the function lists of SwitchListViewFragment. Switch rows shown as function rows get
 * a toggle button that shows and switches the switch. A long press on a switch row can start the
 * angle control, which sets the switch's value by tilting the device until the touch is released.
 */
public class FunctionViewAdapter extends ListViewAdapter {

    private SensorManager sensorManager;

    /**
     * Set while the angle control runs.
     */
    private AngleControlListener angleControlListener;

    public FunctionViewAdapter(CommonFragment fragment) {
        super(fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);
        CommonMenuItem item = items.get(position);
        Switch mySwitch = item.getMySwitch();

        if (!fragment.isEditMode() && item.getLayoutId() == R.layout.function_item_common) {
            ToggleFunctionButton toggleBtn = (ToggleFunctionButton) result.findViewById(R.id.toggle_button_2);
            // In select mode a tap selects the row, so the button only switches outside it. Action
            // rows of a scene carry a switch too, but they must not switch it.
            if (!isSelectMode() && item.getEntity().equals(Entity.SWITCH.getValue()) && mySwitch != null) {
                toggleBtn.setFocusable(false);
                toggleBtn.setIcon(item.getSymbol(), getSwitchValue(mySwitch));
                toggleBtn.setOnTouchListener(new ToggleButtonClickListener(mySwitch.getId()));
            } else {
                // A recycled row must not keep the listener of the switch it showed before.
                toggleBtn.setOnTouchListener(null);
            }
        }

        return result;
    }

    /**
     * The favorites are sorted by their favorite order, so their list stores the new position
     * there instead of in "order".
     */
    @Override
    public void swapElements(int indexOne, int indexTwo) {
        if (!fragment.getClickableItemTag().getIdentifier().equals("showFavorites")) {
            super.swapElements(indexOne, indexTwo);
            return;
        }

        Collections.swap(items, indexOne, indexTwo);
        for (int i = 0; i < items.size(); i++) {
            CommonMenuItem item = items.get(i);
            if (item.getEntity().equals(Entity.SWITCH.getValue())) {
                ApplicationDataService.getInstance().setIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(), i, "favoriteOrder");
            }
        }
    }

    public boolean isAngleControlActive() {
        return angleControlListener != null;
    }

    public void turnOffAngleControler() {
        if (angleControlListener != null) {
            sensorManager.unregisterListener(angleControlListener);
            angleControlListener = null;
        }

        View angleController = fragment.getAngleController();
        if (angleController != null) {
            angleController.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the angle control is turned off in the settings, or when the list or the
     * row's switch does not support it.
     */
    public View.OnLongClickListener getLongClickListener(CommonMenuItem item) {
        final Switch mySwitch = item.getMySwitch();

        if (mySwitch == null || !item.getEntity().equals(Entity.SWITCH.getValue())
                || !SettingsManager.getInstance().getGestureControlUsed()
                || !ConditionsHelper.getTargetValueControlByDeviceAngleCondition(fragment.getClickableItemTag().getIdentifier())
                || !ConditionsHelper.getTargetValueControlByDeviceAngleCondition(mySwitch)) {
            return null;
        }

        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startAngleControl(mySwitch.getId());
            }
        };
    }

    private boolean startAngleControl(long switchId) {
        turnOffAngleControler();

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        // Devices without an accelerometer have no angle control.
        if (accelerometer == null) {
            return false;
        }

        angleControlListener = new AngleControlListener(switchId);
        sensorManager.registerListener(angleControlListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

        View angleController = fragment.getAngleController();
        if (angleController != null) {
            angleController.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Type 4 keeps its brightness in the RGB switch value, all other types in the target value.
     */
    private static float getSwitchValue(Switch mySwitch) {
        return mySwitch.getType() == 4 ? mySwitch.getRgbSwitchValue() : mySwitch.getTargetValue();
    }

    /**
     * Maps the tilt of the device to the switch's value. The first reading is the reference: each
     * degree the top edge is raised above it adds MOTION_CONTROL_SENSITIVITY percent to the value
     * the switch had then, each degree lowered takes it away. For example, 10 degrees raise 50 %
     * to 90 %.
     */
    private class AngleControlListener implements SensorEventListener {
        private long switchId;
        private boolean started;
        private double startAngle;
        private float startValue;
        private int lastPercentage = -1;

        private AngleControlListener(long switchId) {
            this.switchId = switchId;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
            if (mySwitch == null) {
                return;
            }

            // 0 degrees while the device lies flat, 90 degrees while it stands upright.
            double angle = Math.toDegrees(Math.atan2(event.values[1], event.values[2]));
            if (!started) {
                started = true;
                startAngle = angle;
                startValue = getSwitchValue(mySwitch);
                return;
            }

            int percentage = (int) Math.round(startValue * 100 + (angle - startAngle) * CommonApplication.MOTION_CONTROL_SENSITIVITY);
            percentage = Math.max(0, Math.min(100, percentage));

            // A command goes out only when the value changed and the switch is ready for it.
            if (percentage != lastPercentage && CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(switchId)) {
                lastPercentage = percentage;
                Action command = new Action(mySwitch, mySwitch.getType() == 4 ? 3000 : 1000);
                command.setTargetValue(percentage / 100f);
                CommonApplication.getInstance().getSynchronizationManager().pushCommand(command);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
