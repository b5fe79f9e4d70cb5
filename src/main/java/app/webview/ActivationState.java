/*
 * Immutable license check result: a validity flag plus a message.
 */
package app.webview;

public final class ActivationState {

    public final boolean valid;
    public final String message;

    public ActivationState(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }
}
