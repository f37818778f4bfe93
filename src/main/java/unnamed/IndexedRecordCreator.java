/*
 * Rebuilds an IndexedRecord from a parcel by reading tagged fields up to the recorded end: field 1
 * is the string, 2 the index and 3 the long value.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexedRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readEnd(parcel);
        // Defaults kept for fields absent from the parcel: index 0, string null, value -1.
        int index = 0;
        String string = null;
        long value = -1;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.fieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        // Unknown field ids are skipped; a repeated id overwrites the value read
                        // earlier.
                        ParcelReader.skipField(parcel, header);
                        continue;
                    }
                    value = ParcelReader.readLong(parcel, header);
                    continue;
                }
                index = ParcelReader.readInt(parcel, header);
                continue;
            }
            string = ParcelReader.readString(parcel, header);
        }
        ParcelReader.checkEnd(parcel, end);
        return new IndexedRecord(string, index, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IndexedRecord[size];
    }
}
