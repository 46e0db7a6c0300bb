package lifecycle;

/**
 * Implementations are opened by one call that takes no arguments and returns nothing.
 */
public interface Openable {
  void open();
}
