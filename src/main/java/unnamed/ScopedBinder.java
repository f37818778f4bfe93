package unnamed;

/**
 * Returns a ScopedBinder, so bind calls can be chained.
 */
public interface ScopedBinder {
  ScopedBinder bind(Class<?> key, Binding value);
}
