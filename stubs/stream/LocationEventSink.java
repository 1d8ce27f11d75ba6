// Stand-in for the UI host's event sink, which the caller that starts tracking hands in.
package stream;

public interface LocationEventSink {
  void send(Object event);
}
