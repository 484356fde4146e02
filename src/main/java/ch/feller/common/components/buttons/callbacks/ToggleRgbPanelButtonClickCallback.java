/*
 * Receives a flag from ToggleRgbPanelButton each time its panel mode is switched.
 */
package ch.feller.common.components.buttons.callbacks;

public interface ToggleRgbPanelButtonClickCallback {

    void toggleRgbPanel(boolean open);

}
