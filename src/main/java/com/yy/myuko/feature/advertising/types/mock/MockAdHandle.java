package com.yy.myuko.feature.advertising.types.mock;

/**
 * Handle returned by {@link MockAdPresenter#present}; {@link #dismiss}
 * tears the ad down.
 */
public interface MockAdHandle {
    /**
     * Ends the one ad whose present call returned this handle.
     */
    void dismiss();
}
