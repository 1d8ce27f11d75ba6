/*
 * A Runnable that reposts itself on the service's handler every minute. For RENEW_WAKE_LOCK, each
 * run first re-acquires the wake lock with a 2 × 60 000 = 120 000 ms timeout, so the lock outlasts
 * the gap to the next tick.
 */
package tracking;

import ru.elrero.elrero_mobile.DriverTrackingService;

/** A periodic task of the shift service, chosen by kind. */
public final class TrackingTask implements Runnable {
  /** Renews the wake lock for a while longer than the next tick is due. */
  public static final int RENEW_WAKE_LOCK = 0;

  private static final long TICK_MILLIS = 60_000L;

  private final int kind;
  private final DriverTrackingService service;

  public TrackingTask(int kind, DriverTrackingService service) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public void run() {
    if (kind == RENEW_WAKE_LOCK) {
      service.wakeLock.acquire(2 * TICK_MILLIS);
    }
    // Posted on the service's handler, so onDestroy's removeCallbacksAndMessages ends the ticks.
    service.handler.postDelayed(this, TICK_MILLIS);
  }
}
