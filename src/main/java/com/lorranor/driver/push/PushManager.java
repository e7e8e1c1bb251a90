/*
 * Owns one PushClient and connects it as soon as the manager is made; reConnect calls connect on
 * that same client again.
 */
package com.lorranor.driver.push;

import pushsdk.PushClient;

/**
 * The app's connection to the phone's push service, connected when created.
 */
public class PushManager {
    private final PushClient client = new PushClient();

    public PushManager() {
        client.connect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void reConnect() {
        client.connect();
    }
}
