/*
 * Broadcast receiver that passes each received context and intent straight to a private native
 * method and does nothing else in Java.
 */
package hooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        a(context, intent);
    }

    private native void a(Context context, Intent intent);
}
