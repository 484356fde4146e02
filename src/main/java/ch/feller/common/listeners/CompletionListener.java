/*
 * Callback reporting whether an operation succeeded, with a message.
 */
package ch.feller.common.listeners;

public interface CompletionListener {

    public void onCompletion(boolean success, String message);
}
