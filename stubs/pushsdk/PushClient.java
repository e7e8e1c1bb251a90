/*
 * Stand-in for the phone vendor's push SDK and its server, which no registry here serves:
 * a connection that PushManager opens and that the push service can lose.
 */
package pushsdk;

public class PushClient {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    /** The push service drops the connection. */
    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
