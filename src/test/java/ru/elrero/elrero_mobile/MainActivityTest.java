/*
 * Robolectric tests of MainActivity's location side. They cover permission requests answered
 * through a ResultCallback, and tracking sessions that register continuous listeners plus one-shot
 * current location requests per allowed provider. They also cover fix and GNSS events pushed to a
 * sink, and teardown by stopTracking or by leaving the screen. Each test gets a fresh activity
 * with gps and network enabled, collects sink events in events and callback answers in answers,
 * and grants permissions on the application shadow before the calls that check them.
 */
package ru.elrero.elrero_mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.os.CancellationSignal;
import android.os.Looper;

import callback.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import tracking.CurrentLocationCallback;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every event pushed to the sink, in order; tests look at the last one or check that the count
   * stayed the same.
   */
  private final List<Object> events = new ArrayList<>();
  /**
   * success adds its result as text and error adds only its code, so a whole run compares as a
   * list such as ["busy", "true"].
   */
  private final List<String> answers = new ArrayList<>();
  private final ResultCallback callback =
      new ResultCallback() {
        public void success(Object result) {
          answers.add("" + result);
        }

        public void error(String code, String message, Object details) {
          answers.add(code);
        }
      };
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowLocationManager locations;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The shadow of the activity's own manager, so simulated fixes and GNSS status reach the
    // listeners the activity registered.
    locations = shadowOf(activity.locationManager);
    // With both providers on, only the granted permission decides which ones startTracking uses.
    locations.setProviderEnabled("gps", true);
    locations.setProviderEnabled("network", true);
  }

  private void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /**
   * Needs at least one pushed event; on an empty list get(-1) throws IndexOutOfBoundsException.
   */
  private Map<?, ?> last() {
    return (Map<?, ?>) events.get(events.size() - 1);
  }

  private static Location fix(String provider) {
    Location location = new Location(provider);
    location.setLatitude(55.75);
    location.setLongitude(37.62);
    location.setAccuracy(5f);
    return location;
  }

  @Test
  public void permissionHeldIsAnsweredAtOnce() {
    grant(ACCESS_FINE_LOCATION);
    // Fine permission already held answers true at once and opens no dialog, so no permission
    // request is recorded.
    activity.requestLocationPermission(callback, true);
    assertEquals(Arrays.asList("true"), answers);
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void permissionAskedOnceAndAnsweredForTheAskedLevel() {
    // Tracking runs first so that the permission result can be seen pushing a diagnostics event.
    activity.startTracking(events::add);
    activity.requestLocationPermission(callback, false);
    // 601 is the activity's request code for its permission dialog.
    assertEquals(601, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Both permissions are asked even though only coarse was requested.
    assertEquals(
        Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
        Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    // A second request while the first is open is refused with error code busy, and the first
    // keeps waiting.
    activity.requestLocationPermission(callback, true);
    // A result with another request code is ignored, so answers holds only "busy" and the first
    // request still waits.
    activity.onRequestPermissionsResult(7, new String[0], new int[0]);
    assertEquals(Arrays.asList("busy"), answers);

    // Coarse asked, only fine granted: still a yes.
    grant(ACCESS_FINE_LOCATION);
    int pushed = events.size();
    // The result arrays are empty, yet the answer is true: it comes from the permissions actually
    // held, and fine satisfies a coarse request.
    activity.onRequestPermissionsResult(601, new String[0], new int[0]);
    assertEquals(Arrays.asList("busy", "true"), answers);
    // Exactly one diagnostics event follows the answer.
    assertEquals(pushed + 1, events.size());
    assertEquals(true, last().get("precisePermission"));
  }

  @Test
  public void closingWhileAskingAnswersClosed() {
    activity.requestLocationPermission(callback, true);
    // Destroying the screen with a request pending answers closed and also stops
    // DriverTrackingService.
    controller.pause().stop().destroy();
    assertEquals(Arrays.asList("closed"), answers);
    assertEquals(
        DriverTrackingService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void startTrackingRegistersWhatThePermissionsAllow() {
    grant(ACCESS_FINE_LOCATION);
    activity.startTracking(events::add);
    assertTrue(locations.getLocationUpdateListeners("gps").contains(activity.locationUpdateListener));
    assertTrue(locations.getLocationUpdateListeners("network").contains(activity.locationUpdateListener));
    // Each started provider leaves its one-shot signal in the map, in registration order gps then
    // network, until its answer arrives.
    assertEquals(Arrays.asList("gps", "network"), new ArrayList<>(activity.cancellationSignals.keySet()));
    assertEquals("diagnostics", last().get("type"));
    // The diagnostics event has 14 keys; adding or dropping one means changing this number.
    assertEquals(14, last().size());
    assertEquals(true, last().get("gnssAvailable"));
  }

  @Test
  public void coarseOnlyLeavesGpsAndGnssOut() {
    grant(ACCESS_COARSE_LOCATION);
    activity.startTracking(events::add);
    assertFalse(locations.getLocationUpdateListeners("gps").contains(activity.locationUpdateListener));
    assertTrue(locations.getLocationUpdateListeners("network").contains(activity.locationUpdateListener));
    // Without fine permission no GNSS status callback is registered, which diagnostics reports as
    // gnssAvailable false.
    assertNull(activity.gnssStatusCallback);
    assertEquals(Arrays.asList("network"), new ArrayList<>(activity.cancellationSignals.keySet()));
    assertEquals(false, last().get("gnssAvailable"));
    assertEquals(true, last().get("networkAvailable"));
  }

  @Test
  public void fixesReachTheSink() {
    grant(ACCESS_FINE_LOCATION);
    activity.startTracking(events::add);
    Location gps = fix("gps");
    gps.setSpeed(12f);
    gps.setBearing(90f);
    locations.simulateLocation(gps);
    // Simulated fixes are delivered through the main looper, so it is idled before reading the
    // sink.
    shadowOf(Looper.getMainLooper()).idle();
    // A gps fix with speed and bearing gives these 12 keys in this order.
    assertEquals(
        Arrays.asList("type", "latitude", "longitude", "accuracy", "time", "elapsedRealtimeMillis",
            "capturedElapsedRealtimeMillis", "ageMillis", "mocked", "source",
            "speedMetersPerSecond", "bearingDegrees"),
        new ArrayList<>(last().keySet()));
    // The gps provider is reported as source gnss.
    assertEquals("gnss", last().get("source"));
    assertEquals(12.0, last().get("speedMetersPerSecond"));

    activity.emitLocation(fix("network"));
    assertEquals("network", last().get("source"));
    // A network fix without speed or bearing keeps only the first ten keys.
    assertEquals(10, last().size());
    activity.emitLocation(fix("fused"));
    // Providers other than gps keep their own name as source.
    assertEquals("fused", last().get("source"));
    int count = events.size();
    activity.emitLocation(new Location("gps"));
    // A Location with nothing set is not pushed, so the count is unchanged.
    assertEquals(count, events.size());
  }

  @Test
  public void oneShotPerProvider() {
    grant(ACCESS_FINE_LOCATION);
    activity.startTracking(events::add);
    // The session's own gps signal, taken before requestCurrentLocation replaces it.
    CancellationSignal older = (CancellationSignal) activity.cancellationSignals.get("gps");
    // A new one-shot request for a provider cancels the one still waiting and stores its own
    // signal.
    activity.requestCurrentLocation("gps");
    assertTrue(older.isCanceled());
    assertFalse(((CancellationSignal) activity.cancellationSignals.get("gps")).isCanceled());
    locations.simulateLocation(fix("gps"));
    shadowOf(Looper.getMainLooper()).idle();
    // The answer removed the entry because the stored signal was its own.
    assertFalse(activity.cancellationSignals.containsKey("gps"));

    // A result of a session that has since stopped is dropped.
    CurrentLocationCallback late =
        new CurrentLocationCallback(activity.cancelGeneration, activity, older, "network");
    activity.stopTracking();
    activity.startTracking(events::add);
    int count = events.size();
    late.accept(fix("network"));
    assertEquals(count, events.size());
    // The new session's network entry stays, because a stale callback returns before touching the
    // map.
    assertTrue(activity.cancellationSignals.containsKey("network"));
  }

  @Test
  public void gnssStatusSetsSatellitesAndPushes() {
    grant(ACCESS_FINE_LOCATION);
    activity.startTracking(events::add);
    // The boolean flags are ephemeris, almanac, used in fix and has carrier frequency. Only the
    // first satellite is used, the unknown one has no frequency, and both GPS satellites share
    // 1575.42e6 Hz. That gives 3 visible, 1 used, constellations gps then unknown, and one
    // frequency.
    locations.simulateGnssStatus(
        new GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40f, 30f, 120f, true, true, true, true, 1575.42e6f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_UNKNOWN, 2, 20f, 10f, 10f, false, false, false, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 50f, 200f, true, true, false, true, 1575.42e6f, false, 0f)
            .build());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, last().get("satellitesVisible"));
    assertEquals(1, last().get("satellitesUsed"));
    assertEquals(Arrays.asList("gps", "unknown"), last().get("constellations"));
    assertEquals(1, ((List<?>) last().get("carrierFrequenciesMhz")).size());
  }

  @Test
  public void stopTrackingUndoesStart() {
    grant(ACCESS_FINE_LOCATION);
    activity.startTracking(events::add);
    CancellationSignal signal = (CancellationSignal) activity.cancellationSignals.get("gps");
    // Set by hand to see that stopTracking resets the satellite fields.
    activity.satellitesVisible = 4;
    activity.stopTracking();
    assertTrue(signal.isCanceled());
    assertTrue(activity.cancellationSignals.isEmpty());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    assertEquals(0, activity.satellitesVisible);
    // After the first stopTracking the generation is 1, so callbacks made before it no longer
    // match.
    assertEquals(1L, activity.cancelGeneration);
    int count = events.size();
    // Neither a fix nor a GNSS status reaches the sink, since stopping unregistered every
    // listener.
    locations.simulateLocation(fix("gps"));
    locations.simulateGnssStatus(new GnssStatus.Builder().build());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(count, events.size());
  }

  @Test
  public void locationServiceCheckFollowsTheSwitch() {
    locations.setLocationEnabled(false);
    // The result follows the device's location switch even though both providers stay enabled.
    assertFalse(activity.isLocationServiceEnabled(activity.locationManager));
    locations.setLocationEnabled(true);
    assertTrue(activity.isLocationServiceEnabled(activity.locationManager));
  }

  @Test
  public void leavingTheScreenStopsTrackingUnlessTheShiftRuns() {
    activity.startTracking(events::add);
    // isRunning is static, so finally resets it even if the assertion fails and no later test sees
    // a running shift.
    DriverTrackingService.isRunning = true;
    try {
      controller.pause().stop();
      // With a shift running, leaving the screen keeps the sink.
      assertTrue(activity.listener != null);
    } finally {
      DriverTrackingService.isRunning = false;
    }
    // Coming back and leaving again with no shift running clears the sink.
    controller.restart().resume().pause().stop();
    assertNull(activity.listener);
  }
}
