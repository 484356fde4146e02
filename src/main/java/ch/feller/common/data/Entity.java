/*
 * Lists the data entity kinds, each paired with a fixed name that getValue returns; for example,
 * SCHEDULER_ACTION gives "SchedulerAction".
 */
package ch.feller.common.data;

public enum Entity {
    SITE("Site"),
    GATEWAY("Gateway"),
    ROOM("Room"),
    SWITCH("Switch"),
    SCENE("Scene"),
    ACTION_OBJECT("ActionObject"),
    NETWORK("Network"),
    SCHEDULER("Scheduler"),
    SCHEDULER_ACTION("SchedulerAction"),
    SCHEDULER_EVENT("SchedulerEvent");

    private String entity;

    private Entity(String entity) {
        this.entity = entity;
    }

    public String getValue() {
        return entity;
    }
}
