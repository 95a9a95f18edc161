/*
 * Writes and reads a Parcel as a run of fields, each an int total size, an int field id and the
 * field's data. beginField writes each header and back-fills the previous field's size, while
 * seekField walks the headers forward from position until endPosition. Sub-parcels share the three
 * caches and deepen prefix.
 */
package app.signal;

import android.os.Parcel;
import android.util.SparseIntArray;

import maps.SimpleMap;

public final class ParcelWriter extends ParcelBase {
    public final int endPosition;
    public final SparseIntArray fieldOffsets;
    public final String prefix;
    public final int startPosition;
    public final Parcel parcel;
    public int currentFieldId;
    public int position;
    public int readFieldId;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new SimpleMap(), new SimpleMap(), new SimpleMap());
    }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String prefix, SimpleMap readCache, SimpleMap writeCache, SimpleMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        SparseIntArray sparseIntArray = new SparseIntArray();
        this.fieldOffsets = sparseIntArray;
        this.currentFieldId = -1;
        this.readFieldId = -1;
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter createSubParcel() {
        // A child starts at the current data position and ends at this reader's end if no field
        // has been read yet, else at the end of the current field.
        return new ParcelWriter(this.parcel, this.parcel.dataPosition(), this.position == this.startPosition ? this.endPosition : this.position, this.prefix + "  ", this.readCache, this.writeCache, this.parcelizerCache);
    }

    @Override
    public final void beginField(int fieldId) {
        // A field's size is written only when the next field begins. The code seeks back to its
        // header, stores the distance to here, which includes the 8 header bytes, and returns: a
        // field started at 100 with data now at 140 gets 40 written at 100.
        if (this.currentFieldId >= 0) {
            int position = this.fieldOffsets.get(this.currentFieldId);
            int endPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(position);
            this.parcel.writeInt(endPosition - position);
            this.parcel.setDataPosition(endPosition);
        }
        this.currentFieldId = fieldId;
        this.fieldOffsets.put(fieldId, this.parcel.dataPosition());
        this.parcel.writeInt(0);
        this.parcel.writeInt(fieldId);
    }

    @Override
    public final boolean seekField(int fieldId) {
        // Field ids are compared as decimal strings, so fields must appear in that order, with 10
        // sorting before 9. The walk stops at the first id past the target, and on a hit the data
        // position sits just after that field's header.
        while (this.position < this.endPosition) {
            if (this.readFieldId == fieldId) {
                return true;
            }
            if (String.valueOf(this.readFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.position);
            int size = this.parcel.readInt();
            this.readFieldId = this.parcel.readInt();
            this.position += size;
        }
        return this.readFieldId == fieldId;
    }
}
