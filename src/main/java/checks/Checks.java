package checks;

import java.util.Objects;

/** Null-safe equality and the error for a property read before it was set. */
public final class Checks {
  private Checks() {}

  public static boolean areEqual(Object first, Object second) {
    return Objects.equals(first, second);
  }

  /** Always throws; IllegalStateException is neither of the exceptions that its callers catch. */
  public static void throwUninitialized(String propertyName) {
    throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
  }
}
