/*
 * Data record for one action in a scene. Cupboard persists it and leaves out the fields marked
 * Ignore, and Gson serializes it with sortOrder under the "order" key. It refers to its switch and
 * scene by id and looks them up through the ApplicationDataService singleton on each call.
 * getSymbol and getRgbSwitchValue decode bits of the target values into an icon name and a color
 * channel.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

import nl.qbusict.cupboard.annotation.Ignore;

public class Action extends DataObject {

    private long sceneId;
    private int active;
    @SerializedName("order")
    private int sortOrder;
    private long actionObjectId;

    /**
     * Both target values, like the displayed value and the position, start at Float.MAX_VALUE
     * until they are set.
     */
    private float targetValue = Float.MAX_VALUE;
    private float targetValue2 = Float.MAX_VALUE;
    private int command;

    @Ignore
    private float displayedValue = Float.MAX_VALUE;
    @Ignore
    private double position = Float.MAX_VALUE;
    @Ignore
    private String sceneUri;

    @Ignore
    private String actionObjectUri;
    @Ignore
    private int commandCount;
    @Ignore
    private int upDown;
    @Ignore
    private String parameter;
    /**
     * Not marked Ignore, so it is persisted along with the stored fields.
     */
    private long dateReceived;

    public Action() {}

    /**
     * Keeps only the switch's id and the command; the scene id and the target values stay at their
     * defaults.
     */
    public Action(Switch switchObject, int command) {
        this.actionObjectId = switchObject.getId();
        this.command = command;
    }

    public float getRgbSwitchValue() {
        // Casts the target to int and keeps its low 8 bits, scaled to the range 0 to 1. For
        // example, 4736 & 255 = 128, and 128/255 is about 0.502. With the Float.MAX_VALUE default,
        // the cast gives Integer.MAX_VALUE, whose low bits are 255, so the result is 1.0.
        return ((int) getTargetValue() & 255) / 255f;
    }

    public String getSymbol() {
        // The switch's type is read directly, so a switch must exist for actionObjectId.
        Switch actionObject = getActionObject();

        if (actionObject.getType()==10) {
            // For type 10 the low four bits of targetValue2 pick the icon. For example, 12.0 gives
            // 12 & 15 = 12, which matches none of 1, 2, 4 or 8, so the switch's own symbol is
            // returned.
            int command = ((int) getTargetValue2() & 15);
            if (command==1) {
                return "1487_Anwesend";
            }
            if (command==4) {
                return "1459_Nacht";
            }
            if (command==8) {
                return "1463_Frostschutz";
            }
            if (command==2) {
                return "1488_Abwesend";
            }

        }
        return actionObject.getSymbol();
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getOrder() {
        return sortOrder;
    }

    public void setOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getActionObjectId() {
        return actionObjectId;
    }

    public void setActionObjectId(long actionObjectId) {
        this.actionObjectId = actionObjectId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public float getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
    }

    public float getTargetValue2() {
        return targetValue2;
    }

    public void setTargetValue2(float targetValue2) {
        this.targetValue2 = targetValue2;
    }

    public float getDisplayedValue() {
        return displayedValue;
    }

    public void setDisplayedValue(float displayedValue) {
        this.displayedValue = displayedValue;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public Switch getActionObject() {
        // Looks the switch up through the singleton on every call, so the result follows that
        // service's current data.
        return ApplicationDataService.getInstance().getSwitchById(actionObjectId);
    }

    public void setActionObject(Switch actionObject) {
        // Only the id is kept, not the object passed in.
        this.actionObjectId = actionObject.getId();
    }

    public Scene getScene() {
        return ApplicationDataService.getInstance().getSceneById(sceneId);
    }

    public void setScene(Scene scene) {
        this.sceneId = scene.getId();
    }

    public int getCommandCount() {
        return commandCount;
    }

    public void setCommandCount(int commandCount) {
        this.commandCount = commandCount;
    }

    public String getActionObjectUri() {
        return actionObjectUri;
    }

    public void setActionObjectUri(String actionObjectUri) {
        this.actionObjectUri = actionObjectUri;
    }

    public String getSceneUri() {
        return sceneUri;
    }

    public void setSceneUri(String sceneUri) {
        this.sceneUri = sceneUri;
    }

    public int getUpDown() {
        return upDown;
    }

    public void setUpDown(int upDown) {
        this.upDown = upDown;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public long getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }
}
