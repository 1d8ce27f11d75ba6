/*
 * Forwards the answer of one provider's one-shot current location request to the activity. It acts
 * only while the generation captured at construction still equals the activity's cancelGeneration,
 * and it clears the provider's cancellation signal entry only when that entry is still its own.
 */
package tracking;

import android.location.Location;
import android.os.CancellationSignal;

import java.util.function.Consumer;

import ru.elrero.elrero_mobile.MainActivity;

/** The answer to one provider's one-shot current location request. */
public final class CurrentLocationCallback implements Consumer<Location> {
  private final long generation;
  private final MainActivity activity;
  private final CancellationSignal signal;
  private final String provider;

  public CurrentLocationCallback(
      long generation, MainActivity activity, CancellationSignal signal, String provider) {
    this.generation = generation;
    this.activity = activity;
    this.signal = signal;
    this.provider = provider;
  }

  @Override
  public void accept(Location location) {
    // A result of a session that stopTracking has ended is dropped.
    if (generation != activity.cancelGeneration) {
      return;
    }
    // A newer request for the provider may have taken the entry: only this request's own goes.
    if (activity.cancellationSignals.get(provider) == signal) {
      activity.cancellationSignals.remove(provider);
    }
    // The platform hands null when it found no fix. Nothing is sent then, but the provider's entry
    // above has still been freed.
    if (location != null) {
      activity.emitLocation(location);
    }
  }
}
