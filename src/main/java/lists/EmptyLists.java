package lists;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
  /** The one shared immutable empty list. */
  public static final List EMPTY = Collections.emptyList();

  private EmptyLists() {}
}
