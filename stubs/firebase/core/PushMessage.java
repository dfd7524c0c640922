/*
 * Stand-in for the message the Firebase Cloud Messaging client hands to onMessageReceived: the raw
 * extras of the push, and its data map once someone has built it from them.
 */
package core;

import android.os.Bundle;

import java.util.Map;

public final class PushMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
