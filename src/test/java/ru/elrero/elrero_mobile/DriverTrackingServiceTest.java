/*
 * Robolectric tests of the shift service's lifecycle. startShift on a freshly set-up MainActivity
 * records a service start, and each test builds and creates the service from that intent. The
 * tests then check the foreground notification, the wake lock's renewal by ticks on the main
 * looper, and what destroy or a task removal leaves behind. The permission granted beforehand
 * decides whether the service stays up or stops itself.
 */
package ru.elrero.elrero_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.elrero.driver.R;

@RunWith(RobolectricTestRunner.class)
public class DriverTrackingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The controller runs only onCreate, not onStartCommand, so the foreground start and the
   * permission check the tests observe happen during create.
   */
  private ServiceController<DriverTrackingService> startShift() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.startShift();
    return Robolectric.buildService(DriverTrackingService.class, shadowOf(app).getNextStartedService())
        .create();
  }

  @Test
  public void shiftRunsInTheForegroundUntilDestroyed() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ServiceController<DriverTrackingService> controller = startShift();
    DriverTrackingService service = controller.get();
    assertTrue(DriverTrackingService.isRunning);
    // 1701 is the id the service gives its foreground notification; changing it there means
    // changing it here.
    assertEquals(1701, shadowOf(service).getLastForegroundNotificationId());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(R.drawable.ic_elrero, notification.getSmallIcon().getResId());
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(
        NotificationManager.IMPORTANCE_LOW,
        manager.getNotificationChannel(notification.getChannelId()).getImportance());
    assertEquals(
        MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    PowerManager.WakeLock lock = service.wakeLock;
    assertTrue(lock.isHeld());
    // The tick renews the lock before its timeout runs out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertTrue(lock.isHeld());

    controller.destroy();
    assertFalse(DriverTrackingService.isRunning);
    assertNull(service.wakeLock);
    // No tick is left to take the lock again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    // lock is the reference kept before destroy, since the service's field is now null.
    assertFalse(lock.isHeld());
  }

  @Test
  public void shiftNeedsALocationPermission() {
    // No permission is granted here, so the service stops itself during create and is never marked
    // running.
    DriverTrackingService service = startShift().get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(DriverTrackingService.isRunning);
  }

  @Test
  public void swipingTheTaskAwayEndsTheShift() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    DriverTrackingService service = startShift().get();
    // A null intent is enough to make the service stop itself.
    service.onTaskRemoved(null);
    assertTrue(shadowOf(service).isStoppedBySelf());
    // onDestroy is called by hand because a self-stop under Robolectric is only recorded; it
    // clears the static isRunning, which would otherwise carry into later tests.
    service.onDestroy();
  }
}
