package unnamed;

import java.io.Closeable;

/**
 * Each write call tags its value with an integer field number.
 */
public interface FieldWriter extends Closeable {

    void writeInt64(int field, long value);

    void writeBytes(int name, byte[] value);

    void writeString(int name, String value);

    void writeFlag(int name);

    void writeDouble(int name, double value);
}
