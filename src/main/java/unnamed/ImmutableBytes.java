/*
 * Wraps a byte array as an immutable value. The factory copies the input and toByteArray returns a
 * fresh copy, so callers cannot change the stored bytes. Equality and hashing compare the
 * contents.
 */
package unnamed;

import java.util.Arrays;

public final class ImmutableBytes {
  private final byte[] data;

  /**
   * Null input throws NullPointerException; an empty array gives an instance of size 0.
   */
  public static ImmutableBytes of(byte[] data) {
    if (data == null)
      throw new NullPointerException("data must be non-null");

    return new ImmutableBytes(data, 0, data.length);
  }

  public final boolean equals(Object obj) {
    if (!(obj instanceof ImmutableBytes)) {
      return false;
    }
    ImmutableBytes other = (ImmutableBytes)obj;
    return Arrays.equals(other.data, data);
  }

  private ImmutableBytes(byte[] data, int pos, int len)
  {
    this.data = new byte[len];
    System.arraycopy(data, pos, this.data, 0, len);
  }

  public final int size() {
    return data.length;
  }

  public final byte[] toByteArray() {
    int len = data.length;
    byte[] result = new byte[len];

    System.arraycopy(data, 0, result, 0, len);

    return result;
  }

  public final int hashCode() {
    return Arrays.hashCode(data);
  }

  public final String toString() {
        // Shows the contents as hex from HexUtil inside Bytes(...).
        return "Bytes(" + HexUtil.encode(data) + ")";
  }
}
