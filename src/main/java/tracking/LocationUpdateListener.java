/*
 * Passes every continuous update unchanged to the activity's emitLocation. The activity registers
 * this one instance for each allowed provider, so gps and network fixes share this path.
 */
package tracking;

import android.location.Location;
import android.location.LocationListener;

import ru.elrero.elrero_mobile.MainActivity;

/** Continuous location updates of a tracking session, each sent on as a fix event. */
public final class LocationUpdateListener implements LocationListener {
  private final MainActivity activity;

  public LocationUpdateListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onLocationChanged(Location location) {
    activity.emitLocation(location);
  }
}
