/*
 * Runs the driver's shift as a foreground service. On creation it checks the package name and
 * location permission, posts an ongoing low-importance notification and goes foreground, using the
 * location type where supported. It then creates a partial wake lock and runs tickRunnable once.
 * The static isRunning flag becomes true only after startForeground succeeds and false again in
 * onDestroy, which is how MainActivity knows whether tracking should outlive the activity.
 * onDestroy drops every pending handler callback and releases the wake lock.
 */
package ru.elrero.elrero_mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import ru.elrero.driver.R;

import tracking.TrackingTask;

public final class DriverTrackingService extends Service {
  private static final String CHANNEL_ID = "driver_shift";

  /**
   * Read by MainActivity.onStop; volatile so a write is visible to any thread that reads it.
   */
  public static volatile boolean isRunning = false;

  public PowerManager.WakeLock wakeLock;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Built with a reference to this service and run once at the end of onCreate; anything it posts
   * to handler is removed in onDestroy.
   */
  public final TrackingTask tickRunnable =
      new TrackingTask(TrackingTask.RENEW_WAKE_LOCK, this);

  @Override
  public void onCreate() {
    super.onCreate();
    // Stops unless the package name ends with .driver and at least one of coarse or fine location
    // is granted; returning early leaves isRunning false and no wake lock created.
    if (!getPackageName().endsWith(".driver")
        || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
      stopSelf();
      return;
    }
    Object service = getSystemService(NOTIFICATION_SERVICE);
    // getClass() throws NullPointerException here if no notification service is returned.
    service.getClass();
    NotificationManager manager = (NotificationManager) service;
    // Channels exist only from Android O; older builds use the builder without a channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Смена водителя", NotificationManager.IMPORTANCE_LOW));
    }
    PendingIntent openIntent =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this))
             .setSmallIcon(R.drawable.ic_elrero)
             .setContentTitle("ДЕМОТАКСИ · вы на линии")
             .setContentText("Передаём позицию и обновляем заказы. Завершить работу можно в приложении.")
             .setContentIntent(openIntent)
             .setOngoing(true)
             .setOnlyAlertOnce(true)
             .build();

    // A failure while going foreground or creating the wake lock stops the service instead of
    // crashing; isRunning stays false if startForeground throws.
    try {
      // From Android Q the foreground service type is declared as location.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(1701, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(1701, notification);
      }
      isRunning = true;
      Object powerService = getSystemService(Context.POWER_SERVICE);
      powerService.getClass();
      PowerManager powerManager = (PowerManager) powerService;
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "demotaxi:driver_shift");
      // Not reference counted, so the single release in onDestroy frees the lock however many
      // times it was acquired.
      wakeLock.setReferenceCounted(false);
      tickRunnable.run();
    } catch (Exception exception) {
      stopSelf();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system does not recreate the service after killing it; a new shift needs startShift
    // again.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Removing the app's task ends the shift.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    isRunning = false;
    handler.removeCallbacksAndMessages(null);
    // wakeLock is null when onCreate returned early, and isHeld guards the release.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    wakeLock = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
