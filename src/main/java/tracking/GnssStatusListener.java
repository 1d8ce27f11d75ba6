/*
 * On each satellite status report, counts the satellites used in the fix and collects the distinct
 * constellation names and carrier frequencies in first-seen order. It then replaces the activity's
 * satellite fields wholesale, never merging them, and asks the activity to push diagnostics, so
 * each push shows only the latest report.
 */
package tracking;

import android.location.GnssStatus;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import ru.elrero.elrero_mobile.MainActivity;

/** Keeps the satellite counts, constellations and carrier frequencies of each GNSS status. */
public final class GnssStatusListener extends GnssStatus.Callback {
  /** Constellation names by GnssStatus.CONSTELLATION_* value. */
  private static final String[] CONSTELLATIONS = {
    "unknown", "gps", "sbas", "glonass", "qzss", "beidou", "galileo", "irnss"
  };

  private final MainActivity activity;

  public GnssStatusListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSatelliteStatusChanged(GnssStatus status) {
    int used = 0;
    LinkedHashSet constellations = new LinkedHashSet();
    LinkedHashSet frequencies = new LinkedHashSet();
    for (int index = 0; index < status.getSatelliteCount(); index++) {
      if (status.usedInFix(index)) {
        used++;
      }
      int type = status.getConstellationType(index);
      // A type of 0, a negative type or a type of 8 or more all map to index 0, "unknown".
      constellations.add(CONSTELLATIONS[type > 0 && type < CONSTELLATIONS.length ? type : 0]);
      if (status.hasCarrierFrequencyHz(index)) {
        // Hz divided by 1e6, so 1575.42e6 Hz becomes about 1575.42 MHz, and two satellites on that
        // frequency add only one entry.
        frequencies.add(status.getCarrierFrequencyHz(index) / 1e6);
      }
    }
    activity.satellitesVisible = status.getSatelliteCount();
    activity.satellitesUsed = used;
    activity.constellations = new ArrayList(constellations);
    activity.carrierFrequenciesMhz = new ArrayList(frequencies);
    activity.pushDiagnostics();
  }
}
