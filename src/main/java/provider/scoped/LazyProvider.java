package provider.scoped;

import static provider.scoped.NullChecks.checkNotNull;

import inject.Provider;

/**
 * A {@link Provider} that asks the wrapped provider for its value at most once and then
 * returns that value on every call, using double-checked locking.
 */
public final class LazyProvider implements Provider {
  /**
   * Sentinel for "no value yet". It is a private object, so any real value, including null,
   * differs from it.
   */
  private static final Object UNINITIALIZED = new Object();

  /**
   * Returns the given provider if it is already a LazyProvider, else wraps it in one.
   */
  public static Provider wrap(Provider provider) {
    checkNotNull(provider);
    return provider instanceof LazyProvider
        ? provider
        : new LazyProvider(provider);
  }

  private volatile Provider provider;
  private volatile Object value = UNINITIALIZED;

  private LazyProvider(Provider provider) {
    this.provider = provider;
  }

  /**
   * Throws if a recursive get() already stored a value and this call produced a different one. The
   * same object is accepted.
   */
  private static Object checkResult(Object existingValue, Object newValue) {
    if (existingValue != UNINITIALIZED && existingValue != newValue) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + existingValue + " & " + newValue + ". This is likely due to a circular dependency.");
    }

    return newValue;
  }
  /**
   * Returns the instance this provider manages. The first call obtains it from the
   * wrapped provider; later calls return the stored value.
   */
  @SuppressWarnings("DoubleCheckedLocking")
  @Override
  public Object get() {
    // The volatile field is copied to a local, so the fast path reads it only once.
    Object value = this.value;
    if (value == UNINITIALIZED) {
      synchronized (this) {
        value = this.value;
        if (value == UNINITIALIZED) {
          value = provider.get();
          this.value = checkResult(this.value, value);
          // Drops the wrapped provider once the value is stored. get() never calls it again.
          provider = null;
        }
      }
    }

    return value;
  }
}
