/*
 * Runs one driver shift end to end as a printed walkthrough. It opens MainActivity from the launch
 * intent, asks for permission and answers as if the user allowed both, and enables both providers.
 * It then starts tracking with a printing sink, starts the shift service from the intent the
 * activity issued, and feeds two fixes and a GNSS status. Finally it stops tracking, closes the
 * screen and destroys the service. It asserts nothing; the printed lines are its result.
 */
package ru.elrero.elrero_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import callback.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** README's start: plays the UI host, the user and Android around one driver shift. */
@RunWith(RobolectricTestRunner.class)
public class ShiftExample {
  @Test
  public void driverShift() {
    Application app = RuntimeEnvironment.getApplication();
    // The app's launcher intent, so the activity opens as a user would open it.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    MainActivity activity = controller.get();

    activity.requestLocationPermission(
        new ResultCallback() {
          public void success(Object result) {
            System.out.println("permission: " + result);
          }

          public void error(String code, String message, Object details) {
            System.out.println("permission error: " + code + " " + message);
          }
        },
        true);
    String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // Granted before the result call, because the activity reads the permissions held rather than
    // the result arrays.
    shadowOf(app).grantPermissions(asked);
    // 601 is the activity's permission request code; 0 in grantResults is PERMISSION_GRANTED.
    activity.onRequestPermissionsResult(601, asked, new int[] {0, 0});

    ShadowLocationManager locations = shadowOf(activity.locationManager);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Tracking starts after the grant so both providers and the GNSS callback get registered.
    activity.startTracking(event -> System.out.println("event: " + event));
    activity.startShift();
    // startShift only asks Android to start the service; Robolectric records that intent, and the
    // service is built from it here.
    Intent started = shadowOf(app).getNextStartedService();
    ServiceController<DriverTrackingService> service =
        Robolectric.buildService(DriverTrackingService.class, started).create();
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    System.out.println("shift running: " + DriverTrackingService.isRunning
        + ", notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));

    // A 4 m gps fix and a 30 m network fix, then a status with GPS and GLONASS satellites at about
    // 1575.42 and 1602 MHz, one of them used in the fix.
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7558, 37.6173, 4f));
    locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 55.7560, 37.6180, 30f));
    locations.simulateGnssStatus(new GnssStatus.Builder()
        .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 30f, 120f, true, true, true, true,
            1575.42e6f, false, 0f)
        .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 35f, 50f, 200f, true, true, false, true,
            1602e6f, false, 0f)
        .build());
    // Deliveries wait on the main looper, so nothing prints before this idle.
    shadowOf(Looper.getMainLooper()).idle();

    activity.stopTracking();
    controller.pause().stop().destroy();
    // destroy runs the service's onDestroy, which clears isRunning, so the last line prints false.
    service.destroy();
    System.out.println("shift running: " + DriverTrackingService.isRunning);
  }

  /**
   * Unlike MainActivityTest's helper, this sets wall-clock time and elapsed realtime to now, so
   * the printed time fields are current rather than zero.
   */
  private static Location fix(String provider, double latitude, double longitude, float accuracy) {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
    return location;
  }
}
