package app.drawables;

/**
 * Interface to notify clients when initialization of the GDPR Manager has completed.
 * Generally this is after a network call to discern the user's country.
 */
public interface InitializationListener {
    /**
     * Called by the {@link GdprManager} when its part of initialization is done
     */
    void onInitializationComplete();
}
