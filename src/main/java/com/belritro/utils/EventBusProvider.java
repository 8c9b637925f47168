/*
 * Hands out EventBus's default instance, looked up on first call and cached statically.
 */
package com.belritro.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusProvider {
    private static EventBus bus = null;

    public static EventBus getBus() {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        return bus;
    }


}
