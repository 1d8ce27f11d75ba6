package checks;

/** Null-safe equality and the error for a property read before it was set. */
public final class Checks {
  private Checks() {}

  public static boolean areEqual(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }

  /** Always throws; IllegalStateException is neither of the exceptions that its callers catch. */
  public static void throwUninitialized(String propertyName) {
    throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
  }
}
