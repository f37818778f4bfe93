/*
 * Parcelable wrapper that holds a message as either raw bytes or a parsed object, never both.
 * getParsed parses on first use and then drops the bytes. writeToParcel writes the version as
 * field 1 and the bytes as field 2, serializing the parsed form when no bytes remain.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProtoParcelable extends ParcelableBase {
  public static final Parcelable.Creator CREATOR = new ProtoParcelableCreator();

  public final int version;
  private byte[] rawBytes;
  private ParsedMessage parsed;

  ProtoParcelable(int version, byte[] rawBytes) {
    this.version = version;
    this.parsed = null;
    this.rawBytes = rawBytes;
    // Null bytes fail here with the empty-state error.
    validateState();
  }

  // exactly one of the parsed and the raw form is held
  private final void validateState() {
    // The two valid states return early; the checks below only choose the error message for the
    // full or empty case.
    if (this.parsed == null && this.rawBytes != null
        || this.parsed != null && this.rawBytes == null) {
      return;
    }
    if (this.parsed != null && this.rawBytes != null) {
      throw new IllegalStateException("Invalid internal representation - full");
    }
    if (this.parsed == null && this.rawBytes == null) {
      throw new IllegalStateException("Invalid internal representation - empty");
    }
    throw new IllegalStateException("Impossible");
  }

  public final ParsedMessage getParsed() {
    if (this.parsed == null) {
      try {
        parsed = ParsedMessage.parseFrom(rawBytes, ParseRegistry.getDefault());
        // Dropping the bytes after a successful parse keeps only one form held.
        rawBytes = null;
      } catch (ProtoParseException | NullPointerException e) {
        // Parse failures are rethrown as IllegalStateException with the raw bytes left in place,
        // so a later call tries again.
        throw new IllegalStateException(e);
      }
    }
    validateState();
    return parsed;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    int headerStart = ParcelWriter.beginHeader(dest);

    ParcelWriter.writeInt(dest, 1, version);

    // When the message was never parsed, the held bytes are reused as they are, with no
    // re-serialization.
    byte[] flattendBytes = rawBytes;
    if (flattendBytes == null) {
      flattendBytes = parsed.toByteArray();
    }
    ParcelWriter.writeByteArray(dest, 2, flattendBytes, false);

    ParcelWriter.finishHeader(dest, headerStart);
  }

}
