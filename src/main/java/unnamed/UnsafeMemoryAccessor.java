/*
 * Reads and writes raw memory and object fields, using libcore Memory for address-based byte reads
 * and Unsafe for fields. Byte and boolean field access is routed by the byte order flag in
 * UnsafeAccess, and floats and doubles are stored as their int or long bit patterns.
 */
package unnamed;

import libcore.io.Memory;

import sun.misc.Unsafe;

final class UnsafeMemoryAccessor extends MemoryAccessor {
    UnsafeMemoryAccessor(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final byte getByte(long address) {
        // Memory.peekByte takes an int address, so the long address is narrowed to its low 32
        // bits.
        return Memory.peekByte((int) address);
    }

    @Override
    public final void putByte(Object object, long offset, byte value) {
        if (UnsafeAccess.IS_BIG_ENDIAN) {
            UnsafeAccess.putByteBigEndian(object, offset, value);
            return;
        }
        UnsafeAccess.putByteLittleEndian(object, offset, value);
    }

    @Override
    public final boolean getBoolean(Object object, long offset) {
        if (UnsafeAccess.IS_BIG_ENDIAN) {
            return UnsafeAccess.getBooleanBigEndian(object, offset);
        }
        return UnsafeAccess.getBooleanLittleEndian(object, offset);
    }

    @Override
    public final void putBoolean(Object object, long offset, boolean value) {
        byte flag = value ? (byte) 1 : 0;
        if (UnsafeAccess.IS_BIG_ENDIAN) {
            UnsafeAccess.storeBooleanBigEndian(object, offset, flag);
            return;
        }
        UnsafeAccess.storeBooleanLittleEndian(object, offset, flag);
    }

    @Override
    public final float getFloat(Object object, long offset) {
        return Float.intBitsToFloat(unsafe.getInt(object, offset));
    }

    @Override
    public final void putFloat(Object object, long offset, float value) {
        // floatToIntBits maps every NaN to one canonical pattern; 1.0f is stored as 0x3F800000.
        int bits = Float.floatToIntBits(value);
        unsafe.putInt(object, offset, bits);
    }

    @Override
    public final double getDouble(Object object, long offset) {
        return Double.longBitsToDouble(unsafe.getLong(object, offset));
    }

    @Override
    public final void copyMemoryToArray(long address, byte[] target, long targetIndex, long length) {
        // Address, start index and length are all narrowed to int for Memory.peekByteArray.
        Memory.peekByteArray((int) address, target, (int) targetIndex, (int) length);
    }

    @Override
    public final void putDouble(Object object, long offset, double value) {
        // Example: 1.0 is stored as 0x3FF0000000000000.
        long bits = Double.doubleToLongBits(value);
        unsafe.putLong(object, offset, bits);
    }
}
