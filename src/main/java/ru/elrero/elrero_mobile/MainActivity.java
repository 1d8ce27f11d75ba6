/*
 * Connects a host-side LocationEventSink and ResultCallback to Android's LocationManager.
 * startTracking registers periodic updates for gps and network, a GNSS status callback and
 * one-shot current-location requests. Fixes become "fix" maps in emitLocation and device state
 * becomes "diagnostics" maps in pushDiagnostics, and both go to the sink. stopTracking reverses
 * this: it cancels one-shot requests and bumps cancelGeneration, so callbacks created earlier
 * carry an older number. Permission requests run one at a time through pendingResult, and
 * DriverTrackingService's isRunning flag decides whether onStop ends tracking.
 */
package ru.elrero.elrero_mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;

import base.HostActivity;

import callback.ResultCallback;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import stream.LocationEventSink;

import tracking.CurrentLocationCallback;
import tracking.GnssStatusListener;
import tracking.LocationUpdateListener;

public final class MainActivity extends HostActivity {

  /**
   * Value reported for satellite counts and the GNSS hardware year when none is known.
   */
  public static final int NO_VALUE = 0;

  public LocationManager locationManager;
  public final LinkedHashSet pendingRequests = new LinkedHashSet();
  /**
   * Maps a provider name to the CancellationSignal of its in-flight getCurrentLocation request,
   * with at most one per provider.
   */
  public final LinkedHashMap cancellationSignals = new LinkedHashMap();
  /**
   * Incremented by each stopTracking and captured by requestCurrentLocation, so a callback created
   * before a stop holds a smaller number than the current value.
   */
  public long cancelGeneration = 0L;

  public LocationEventSink listener;
  public ResultCallback pendingResult;
  /**
   * Chooses whether the pending request is judged by fine or coarse permission when the result
   * arrives.
   */
  public boolean pendingPrecise = false;

  public LocationUpdateListener locationUpdateListener;
  public GnssStatusListener gnssStatusCallback;

  public int satellitesVisible = NO_VALUE;
  public int satellitesUsed = NO_VALUE;
  public List constellations = EmptyList.INSTANCE;
  /**
   * Starts as the same empty list as constellations; resetState sets both back to the empty list.
   */
  public List carrierFrequenciesMhz = constellations;

  private static final int PERMISSION_REQUEST = 601;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Other methods throw UninitializedPropertyAccessException if they run before this is set,
    // while stopTracking tolerates null.
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
  }

  /** Starts the driver shift: DriverTrackingService goes foreground. */
  public final void startShift() {
    Intent intent = new Intent(this, DriverTrackingService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O a service started this way must go foreground, which DriverTrackingService
      // does in its onCreate.
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    permissions.getClass();
    grantResults.getClass();
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results for other request codes are left to the superclass alone.
    if (requestCode != PERMISSION_REQUEST) return;
    ResultCallback pending = pendingResult;
    if (pending != null) {
      // A denial is reported as success(false), not as an error; for coarse, a granted fine
      // permission also counts.
      pending.success(pendingPrecise ? hasFinePermission() : hasCoarsePermission());
    }
    pendingResult = null;
    // Sends fresh diagnostics so precisePermission and provider availability reflect the new
    // grant.
    pushDiagnostics();
  }

  public final void requestLocationPermission(ResultCallback result, boolean precise) {
    // If already granted, answers true at once without showing a dialog.
    if (precise ? hasFinePermission() : hasCoarsePermission()) {
      result.success(true);
      return;
    }
    // Only one request runs at a time; a second caller gets a busy error while the first waits.
    if (pendingResult != null) {
      result.error("busy", "Permission request pending", null);
      return;
    }
    pendingResult = result;
    pendingPrecise = precise;
    // Asks for fine and coarse together even when only coarse is needed; the answer is judged in
    // onRequestPermissionsResult.
    requestPermissions(
        new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        },
        PERMISSION_REQUEST);
  }

  public final void resetState() {
    satellitesVisible = NO_VALUE;
    satellitesUsed = NO_VALUE;
    constellations = EmptyList.INSTANCE;
    carrierFrequenciesMhz = EmptyList.INSTANCE;
  }

  /** The counterpart of stopTracking: fixes and diagnostics go to sink from now on. */
  public final void startTracking(LocationEventSink sink) {
    listener = sink;
    locationUpdateListener = new LocationUpdateListener(this);
    // Each provider registers separately with a 1000 ms minimum interval and 0 m minimum distance;
    // exceptions are swallowed per provider so a failure on gps does not stop network.
    String[] providers = {"gps", "network"};
    for (String provider : providers) {
      try {
        if (isProviderUsable(provider)) {
          locationManager.requestLocationUpdates(
              provider, 1000L, 0f, locationUpdateListener, Looper.getMainLooper());
        }
      } catch (SecurityException ignored) {
      } catch (IllegalArgumentException ignored) {
      }
    }
    // GNSS status needs fine permission, so it is skipped when only coarse is granted.
    if (hasFinePermission()) {
      gnssStatusCallback = new GnssStatusListener(this);
      try {
        locationManager.registerGnssStatusCallback(gnssStatusCallback);
      } catch (SecurityException ignored) {
      } catch (IllegalArgumentException ignored) {
      }
    }
    // One-shot requests can deliver a first fix before the periodic updates; each returns early
    // before Android R or when its provider is unusable.
    requestCurrentLocation("gps");
    requestCurrentLocation("network");
    requestCurrentLocation("fused");
    pushDiagnostics();
  }

  public final void stopTracking() {
    // Bumped first so every CurrentLocationCallback made before this call holds an older
    // generation than cancelGeneration.
    cancelGeneration += 1;
    listener = null;

    // Cancels every in-flight getCurrentLocation request before the map is emptied.
    Iterator iterator = cancellationSignals.values().iterator();
    while (iterator.hasNext()) {
      ((CancellationSignal) iterator.next()).cancel();
    }
    cancellationSignals.clear();

    // Null if onCreate has not run, and then there is nothing to unregister.
    LocationManager mgr = locationManager;
    if (mgr != null) {
      LocationUpdateListener l = locationUpdateListener;
      if (l != null) {
        try {
          mgr.removeUpdates(l);
        } catch (SecurityException ignored) {
        } catch (IllegalArgumentException ignored) {
        }
      }
      GnssStatusListener cb = gnssStatusCallback;
      if (cb != null) {
        try {
          mgr.unregisterGnssStatusCallback(cb);
        } catch (SecurityException ignored) {
        } catch (IllegalArgumentException ignored) {
        }
      }
    }
    // Clearing the listeners and satellite data lets a later startTracking begin from an empty
    // state.
    locationUpdateListener = null;
    gnssStatusCallback = null;
    pendingRequests.clear();
    resetState();
  }

  public final LinkedHashMap buildDiagnostics() {
    // Elapsed-realtime timestamp, on the same clock as the fix times in emitLocation.
    long elapsedNow = SystemClock.elapsedRealtime();
    boolean precisePermission = hasFinePermission();
    boolean gnssAvailable = isProviderUsable("gps");
    boolean networkAvailable = isProviderUsable("network");
    // The fused provider is only checked from Android S.
    boolean fusedAvailable =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isProviderUsable("fused");
    boolean wifiRttSupported =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && getPackageManager().hasSystemFeature("android.hardware.wifi.rtt");
    Object sensorService = getSystemService(SENSOR_SERVICE);
    // A missing or unexpected sensor service yields null, so rotationVectorAvailable is false.
    SensorManager sensorManager =
        sensorService instanceof SensorManager ? (SensorManager) sensorService : null;
    boolean rotationVectorAvailable =
        sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;

    // Stays NO_VALUE before Android P or when the query throws.
    int gnssHardwareYear = NO_VALUE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        LocationManager manager = locationManager;
        if (manager == null) {
          // Throws UninitializedPropertyAccessException if called before onCreate; the catches
          // below do not handle it.
          Intrinsics.throwUninitializedPropertyAccessException("manager");
          throw null;
        }
        gnssHardwareYear = manager.getGnssYearOfHardware();
      } catch (SecurityException e) {
        gnssHardwareYear = NO_VALUE;
      } catch (IllegalArgumentException e) {
        gnssHardwareYear = NO_VALUE;
      }
    }

    String gnssModel = "";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        LocationManager manager = locationManager;
        if (manager == null) {
          Intrinsics.throwUninitializedPropertyAccessException("manager");
          throw null;
        }
        // A null model name leaves gnssModel as the empty string.
        String modelName = manager.getGnssHardwareModelName();
        if (modelName != null) {
          gnssModel = modelName;
        }
      }
    } catch (SecurityException ignored) {
    } catch (IllegalArgumentException ignored) {
    }

    // Each pair becomes one map entry, and LinkedHashMap keeps this key order for the sink.
    Pair[] fields = {
      new Pair("type", "diagnostics"),
      new Pair("capturedElapsedRealtimeMillis", elapsedNow),
      new Pair("precisePermission", precisePermission),
      new Pair("gnssAvailable", gnssAvailable),
      new Pair("networkAvailable", networkAvailable),
      new Pair("fusedAvailable", fusedAvailable),
      new Pair("satellitesVisible", satellitesVisible),
      new Pair("satellitesUsed", satellitesUsed),
      new Pair("wifiRttSupported", wifiRttSupported),
      new Pair("rotationVectorAvailable", rotationVectorAvailable),
      new Pair("gnssHardwareYear", gnssHardwareYear),
      new Pair("gnssModel", gnssModel),
      new Pair("constellations", constellations),
      new Pair("carrierFrequenciesMhz", carrierFrequenciesMhz)
    };
    // Sized from the pair count so the entries fit without a resize.
    LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(fields.length));
    for (int index = 0; index < fields.length; index++) {
      Pair field = fields[index];
      map.put(field.getFirst(), field.getSecond());
    }
    return map;
  }

  public final void pushDiagnostics() {
    // Without a sink, when not tracking, nothing is built.
    LocationEventSink l = listener;
    if (l != null) {
      l.send(buildDiagnostics());
    }
  }

  public final void emitLocation(Location location) {
    final LocationEventSink l;
    // Fixes without accuracy, or arriving when no sink is set, are dropped.
    if (location.hasAccuracy() && (l = listener) != null) {
      long elapsedNow = SystemClock.elapsedRealtimeNanos();
      // Age on the monotonic clock: with now at 5,000,000,000 ns and the fix at 4,200,000,000 ns,
      // ageNs is 800,000,000 and ageMillis 800; the division truncates.
      long ageNs = elapsedNow - location.getElapsedRealtimeNanos();
      boolean mocked =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              ? location.isMock()
              : location.isFromMockProvider();
      // Providers other than gps and network are reported as fused.
      String provider = location.getProvider();
      String source;
      if (Intrinsics.areEqual(provider, "gps")) {
        source = "gnss";
      } else if (Intrinsics.areEqual(provider, "network")) {
        source = "network";
      } else {
        source = "fused";
      }
      Pair[] fields = {
        new Pair("type", "fix"),
        new Pair("latitude", location.getLatitude()),
        new Pair("longitude", location.getLongitude()),
        new Pair("accuracy", (double) location.getAccuracy()),
        new Pair("time", location.getTime()),
        new Pair("elapsedRealtimeMillis", location.getElapsedRealtimeNanos() / 1000000),
        new Pair("capturedElapsedRealtimeMillis", elapsedNow / 1000000),
        new Pair("ageMillis", ageNs / 1000000),
        new Pair("mocked", mocked),
        new Pair("source", source)
      };
      LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(fields.length));
      for (int index = 0; index < fields.length; index++) {
        Pair field = fields[index];
        map.put(field.getFirst(), field.getSecond());
      }
      // Optional values are added only when the fix has them, so the sink must not expect these
      // keys.
      if (location.hasSpeed()) {
        map.put("speedMetersPerSecond", (double) location.getSpeed());
      }
      if (location.hasBearing()) {
        map.put("bearingDegrees", (double) location.getBearing());
      }
      // Speed and bearing accuracy exist only from Android O.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (location.hasSpeedAccuracy()) {
          map.put("speedAccuracyMetersPerSecond", (double) location.getSpeedAccuracyMetersPerSecond());
        }
        if (location.hasBearingAccuracy()) {
          map.put("bearingAccuracyDegrees", (double) location.getBearingAccuracyDegrees());
        }
      }
      l.send(map);
    }
  }

  public final boolean isLocationServiceEnabled(LocationManager manager) {
    // Before Android P it falls back to whether gps or network is usable, which also depends on
    // the app's permissions.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? manager.isLocationEnabled()
        : isProviderUsable("gps") || isProviderUsable("network");
  }

  public final boolean isProviderUsable(String provider) {
    boolean usable;
    try {
      // gps additionally needs fine permission. With only coarse granted, gps gives false, while
      // network gives whatever isProviderEnabled returns if the provider is listed.
      if (hasCoarsePermission()
          && (!Intrinsics.areEqual(provider, "gps") || hasFinePermission())
          && providerExists(provider)) {
        LocationManager manager = locationManager;
        if (manager == null) {
          Intrinsics.throwUninitializedPropertyAccessException("manager");
          throw null;
        }
        usable = manager.isProviderEnabled(provider);
      } else {
        usable = false;
      }
    } catch (SecurityException e) {
      usable = false;
    } catch (IllegalArgumentException e) {
      usable = false;
    }
    return usable;
  }

  public final boolean providerExists(String provider) {
    try {
      LocationManager manager = locationManager;
      if (manager == null) {
        Intrinsics.throwUninitializedPropertyAccessException("manager");
        throw null;
      }
      // The provider list includes disabled providers; isProviderUsable adds the enabled check.
      return manager.getAllProviders().contains(provider);
    } catch (SecurityException e) {
      return false;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  public final void requestCurrentLocation(final String provider) {
    // getCurrentLocation exists only from Android R.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !isProviderUsable(provider)) {
      return;
    }
    // Captured before the request so the callback records the generation it was started in.
    final long generation = cancelGeneration;
    CancellationSignal signal = new CancellationSignal();
    // A request already in flight for this provider is cancelled and replaced, keeping one signal
    // per provider.
    CancellationSignal replaced = (CancellationSignal) cancellationSignals.remove(provider);
    if (replaced != null) {
      replaced.cancel();
    }
    cancellationSignals.put(provider, signal);
    try {
      LocationManager manager = locationManager;
      if (manager == null) {
        Intrinsics.throwUninitializedPropertyAccessException("manager");
        throw null;
      }
      manager.getCurrentLocation(
          provider,
          signal,
          getMainExecutor(),
          new CurrentLocationCallback(
              generation, this, signal, provider));
    } catch (SecurityException e) {
      // On failure the signal is removed and cancelled, so the map holds only requests that were
      // actually started.
      cancellationSignals.remove(provider);
      signal.cancel();
    } catch (IllegalArgumentException e) {
      cancellationSignals.remove(provider);
      signal.cancel();
    }
  }

  @Override
  public void onStop() {
    // While the shift service runs, tracking continues with the activity in the background;
    // otherwise it stops here.
    if (!DriverTrackingService.isRunning) {
      stopTracking();
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Destroying the activity ends the shift and all tracking.
    stopService(new Intent(this, DriverTrackingService.class));
    stopTracking();
    ResultCallback pending = pendingResult;
    if (pending != null) {
      // A caller still waiting for a permission answer gets a closed error instead of never
      // hearing back.
      pending.error("closed", "Activity closed", null);
    }
    pendingResult = null;
    super.onDestroy();
  }

  public final boolean hasCoarsePermission() {
    // Fine also counts as coarse, so callers needing approximate location accept either grant.
    return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        hasFinePermission();
  }

  public final boolean hasFinePermission() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED;
  }
}
