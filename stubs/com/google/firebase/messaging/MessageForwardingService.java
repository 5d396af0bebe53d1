// Stand-in for Firebase's Unity messaging service, which is not served: the service that
// MainActivity hands push messages to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing with the intents it gets, unlike Firebase's service, which handles them.
 */
public class MessageForwardingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
