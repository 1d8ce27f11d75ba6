package entries;

/** One key and its value, put into an event map. */
public final class KeyValue {
  public final String key;
  public final Object value;

  public KeyValue(String key, Object value) {
    this.key = key;
    this.value = value;
  }
}
