/*
 * Receives events from SettingsTextField: loss of focus and each completed text change.
 */
package ch.feller.common.components.fields;

public interface SettingsTextFieldCallback {

    void onFocusLost();

    void onTextChanged();

}
