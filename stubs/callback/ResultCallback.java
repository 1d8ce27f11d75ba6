// Stand-in for the UI host's result callback, which the caller of requestLocationPermission hands in.
package callback;

public interface ResultCallback {
  void success(Object result);

  void error(String code, String message, Object details);
}
