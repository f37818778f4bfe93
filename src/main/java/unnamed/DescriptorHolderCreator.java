/*
 * Rebuilds a FileDescriptorHolder from a Parcel by walking the object's fields up to its recorded
 * end. It keeps the file descriptor stored under field id 2 and skips every other field.
 */
package unnamed;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class DescriptorHolderCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int objectEnd = ParcelReader.validateHeader(parcel);
        ParcelFileDescriptor parcelFileDescriptor = null;
        while (parcel.dataPosition() < objectEnd) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(fieldHeader) != 2) {
                // Fields are skipped using their headers, so parcels with extra fields still read.
                ParcelReader.skipField(parcel, fieldHeader);
            } else {
                parcelFileDescriptor = (ParcelFileDescriptor) ParcelReader.readParcelable(parcel, fieldHeader, ParcelFileDescriptor.CREATOR);
            }
        }
        ParcelReader.checkAtEnd(parcel, objectEnd);
        // If field 2 is absent, the holder gets a null descriptor; if it appears twice, the last
        // one wins.
        return new FileDescriptorHolder(parcelFileDescriptor);
    }

    public final Object[] newArray(int i) {
        return new FileDescriptorHolder[i];
    }
}
