package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Going foreground from Android Q, where the service type is given. */
public final class a0_2 {
  private a0_2() {}

  public static void t(Service service, Notification notification) {
    service.startForeground(1701, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
  }
}
