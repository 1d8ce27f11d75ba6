package maps;

public final class MapCapacity {
  private MapCapacity() {}

  /** An initial capacity with which a hash map holds size entries at load factor 0.75 without resizing. */
  public static int forSize(int size) {
    return (int) (size / 0.75f) + 1;
  }
}
