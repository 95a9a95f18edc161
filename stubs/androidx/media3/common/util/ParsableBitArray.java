/*
 * Stand-in for androidx.media3's ParsableBitArray: a byte array read bit by bit, most significant bit of each
 * byte first; readBits gives the bits read as an unsigned value. Going past the end throws
 * IllegalStateException.
 */
package androidx.media3.common.util;

public final class ParsableBitArray {
    private final byte[] data;
    private final int byteLimit;
    private int byteOffset;
    private int bitOffset;

    public ParsableBitArray(byte[] data) {
        this(data, data.length);
    }

    public ParsableBitArray(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
    }

    public int bitsLeft() {
        return (byteLimit - byteOffset) * 8 - bitOffset;
    }

    public boolean readBit() {
        checkAvailable(1);
        boolean set = (data[byteOffset] & (0x80 >> bitOffset)) != 0;
        skipBit();
        return set;
    }

    public int readBits(int numBits) {
        checkAvailable(numBits);
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    public void skipBit() {
        skipBits(1);
    }

    public void skipBits(int numBits) {
        checkAvailable(numBits);
        int bits = bitOffset + numBits;
        byteOffset += bits / 8;
        bitOffset = bits % 8;
    }

    private void checkAvailable(int numBits) {
        if (numBits < 0 || numBits > bitsLeft()) {
            throw new IllegalStateException("Cannot move " + numBits + " bits with " + bitsLeft() + " left");
        }
    }
}
