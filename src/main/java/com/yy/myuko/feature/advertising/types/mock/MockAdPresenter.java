package com.yy.myuko.feature.advertising.types.mock;

/**
 * Presents a {@link MockAdSpec}, reporting to a {@link MockAdListener}.
 */
public interface MockAdPresenter {
    /**
     * The returned handle is what the caller keeps to dismiss the ad later.
     */
    MockAdHandle present(MockAdSpec spec, MockAdListener listener);
}
