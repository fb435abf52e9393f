package com.ralrolio.sdk.engine;

/**
 * Implemented by the app to receive the adverts the backend answers with.
 */
public interface KATEvent {
    /**
     * action is 0 for enter and 1 for exit.
     */
    public void onAdvertReceived(int action, KATAdvert advert);
}
