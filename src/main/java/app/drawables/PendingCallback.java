/*
 * Pairs a queued callback with the consent key that must hold before it runs.
 */
package app.drawables;

public class PendingCallback {

    Runnable callback;
    String permissionKey;

    PendingCallback(Runnable callback, String permissionKey) {
        this.callback = callback;
        this.permissionKey = permissionKey;
    }

}
