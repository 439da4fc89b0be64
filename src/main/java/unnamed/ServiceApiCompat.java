/*
 * Service calls that exist only on newer API levels; callers check the level first.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ServiceApiCompat {

    /**
     * API 34 and later: starts the foreground with notification id 4711 and the connectedDevice
     * type that the manifest declares for the service.
     */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
