/*
 * Lists two measurement units, each with a display symbol; getUnit returns an empty string when a
 * symbol is null.
 */
package ch.feller.common.utils.units;

public enum KnxApplicationUnit {
    PERCENT("%"),
    CELSIUS("°C");

    private String unit;

    private KnxApplicationUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        if (unit == null) {
            return "";
        }
        return unit;
    }

}
