/**
 * CRC32 used to update the checksums of png chunks.
 */
public final class Crc32 {

    /** Table of CRCs of all 8-bit messages. */
    private static long[] crcTable = null;

    /**
     * Calculates the CRC table if it was not calculated yet.
     */
    public Crc32() {
        // initialise Crc32 tables (if it necessary)
        long crc;

        // The table is static and built once, on first construction. computeCrc needs an instance
        // to exist first.
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                crc = n;
                for (int k = 0; k < 8; k++) {
                    if ((crc & 1) != 0) {
                        // This is the reflected CRC-32 polynomial, one bit at a time. Eight steps
                        // give the CRC of byte n.
                        crc = 0xedb88320L ^ (crc >> 1);
                    } else {
                        crc = crc >> 1;
                    }
                }
                crcTable[n] = crc;
            }
        }
    }

    /**
     * Computes the CRC of the bytes array[offset..offset+length-1]--the CRC
     * is initialised to all 1's, and the returned value
     * is the 1's complement of the final running CRC
     */
    private static long computeCrc(byte[] array, int offset, int length) {
        long crc = 0xffffffffL;

        for (int k = 0; k < length; k++) {
            // The byte is sign-extended, so the mask keeps the index in 0..255.
            crc = crcTable[(int) ((crc ^ array[k + offset]) & 0xff)] ^ (crc >> 8);
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * Update the CRC of a chunk
     *
     * @param array the array with the png data
     * @param offset the offset of the chunk data
     */
    public final void updateChunkCrc(byte[] array, int offset) {
        // We calculate the length of the the chunk
        // We represent the original data as a int value unsigned (like C)
        int lengthArrayUsed =
                ((array[offset - 8] & 0xFF) << 24) // Most significative number
                | ((array[offset - 7] & 0xFF) << 16)
                | ((array[offset - 6] & 0xFF) << 8)
                | (array[offset - 5] & 0xFF); // Less significative number
        long crc32int = computeCrc(array, offset - 4, 4 + lengthArrayUsed);

        // The CRC is stored big-endian right after the data, as the chunk layout places it.
        array[offset + lengthArrayUsed] = (byte) ((crc32int >>> 24) & 0xFFL);
        array[offset + lengthArrayUsed + 1] = (byte) ((crc32int >>> 16) & 0xFFL);
        array[offset + lengthArrayUsed + 2] = (byte) ((crc32int >>> 8) & 0xFFL);
        array[offset + lengthArrayUsed + 3] = (byte) (crc32int & 0xFFL);

    }
}
