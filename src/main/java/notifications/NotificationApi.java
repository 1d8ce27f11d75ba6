package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The driver shift's notification channel (Android O and later) and builders on it. */
public final class NotificationApi {
  public static final String CHANNEL_ID = "driver_shift";

  private static NotificationChannel channel;

  private NotificationApi() {}

  public static void prepareChannel() {
    channel = new NotificationChannel(CHANNEL_ID, "Смена водителя", NotificationManager.IMPORTANCE_LOW);
  }

  public static NotificationChannel createChannel() {
    return channel;
  }

  public static Notification.Builder createBuilder(Context context) {
    return new Notification.Builder(context, CHANNEL_ID);
  }
}
