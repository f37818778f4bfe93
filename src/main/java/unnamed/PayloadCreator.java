/*
 * Rebuilds a ParcelPayload from a parcel by reading tagged fields until the recorded end, then
 * checking that end. Field ids 1 and 2 hold the two strings, 3 a PayloadDetails and 4 a
 * PayloadExtras, each nested value read through its own CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayloadCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ParcelPayload[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readEnd(parcel);
        // Any field absent from the parcel stays null in the result.
        String string = null;
        String string2 = null;
        PayloadDetails details = null;
        PayloadExtras extras = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.fieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            // Unknown ids are skipped, so extra fields do not stop the read; a
                            // repeated id keeps the last value read.
                            ParcelReader.skipField(parcel, header);
                        } else {
                            extras = (PayloadExtras) ParcelReader.readParcelable(parcel, header, PayloadExtras.CREATOR);
                        }
                    } else {
                        details = (PayloadDetails) ParcelReader.readParcelable(parcel, header, PayloadDetails.CREATOR);
                    }
                } else {
                    string2 = ParcelReader.readString(parcel, header);
                }
            } else {
                string = ParcelReader.readString(parcel, header);
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new ParcelPayload(string, string2, details, extras);
    }
}
