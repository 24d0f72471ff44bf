// Stand-in for org.limeprotocol.network.NotificationChannel of the LIME Java library.
package org.limeprotocol.network;

import org.limeprotocol.Notification;

public interface NotificationChannel {

    /**
     * With removeAfterReceive the listener is dropped after the first notification it receives.
     */
    void addNotificationListener(NotificationChannelListener listener, boolean removeAfterReceive);

    interface NotificationChannelListener {

        void onReceiveNotification(Notification notification);
    }
}
