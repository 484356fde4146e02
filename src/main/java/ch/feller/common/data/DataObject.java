/*
 * Base for persisted objects, holding the row id in _id. getId unboxes it, so calling getId before
 * an id is assigned throws NullPointerException.
 */
package ch.feller.common.data;

public class DataObject {
    private Long _id;

    public long getId() {
        return this._id;
    }
}
