/*
 * Converts between a long and a four-byte memory image in either little- or big-endian byte order;
 * getBytes and getLong undo each other for values from 0 to 0xFFFFFFFF.
 */
package pde.utilities;

public enum Endianness {

        LITTLE_ENDIAN, BIG_ENDIAN;

        /**
         * Only the low 32 bits of value are stored, since each byte cast keeps just eight bits;
         * for 0x12345678, little-endian gives {0x78, 0x56, 0x34, 0x12} and big-endian gives {0x12,
         * 0x34, 0x56, 0x78}.
         */
        public byte[] getBytes(long value) {
            byte[] memImage = new byte[4];

            switch (this) {
                case LITTLE_ENDIAN:
                    // LSB/byte 0 = lowest byte
                    memImage[0] = (byte) (value & 0xFF);
                    memImage[1] = (byte) ((value & 0xFF00) >>> 8);
                    memImage[2] = (byte) ((value & 0x00FF0000) >>> 16);
                    memImage[3] = (byte) ((value & 0xFF000000) >>> 24);
                    break;
                case BIG_ENDIAN:
                    // MSB/byte 0 = highest byte
                    memImage[0] = (byte) ((value & 0xFF000000) >>> 24);
                    memImage[1] = (byte) ((value & 0x00FF0000) >>> 16);
                    memImage[2] = (byte) ((value & 0xFF00) >>> 8);
                    memImage[3] = (byte) (value & 0xFF);
                    break;
                default:
                    break;
            }

            return memImage;
        }

        /**
         * Masking each byte with 0xFF undoes Java's sign extension, so the result always lies in 0
         * to 0xFFFFFFFF; {0xFF, 0, 0, 0} reads as 255 little-endian and as 0xFF000000 big-endian.
         */
        public long getLong(byte[] memImage) {
            // Any other length is rejected rather than padded or truncated.
            if (memImage.length != 4) {
                throw new IllegalArgumentException("Input byte[] should have size 4.");
            }

            long regValue = 0;

            switch (this) {
                case LITTLE_ENDIAN:
                    // LSB/byte 0 = lowest byte
                    regValue |= ((long) (memImage[0] & 0xFF));
                    regValue |= ((long) (memImage[1] & 0xFF) << 8);
                    regValue |= ((long) (memImage[2] & 0xFF) << 16);
                    regValue |= ((long) (memImage[3] & 0xFF) << 24);
                    break;
                case BIG_ENDIAN:
                    // MSB/byte 0 = highest byte
                    regValue |= ((long) (memImage[0] & 0xFF) << 24);
                    regValue |= ((long) (memImage[1] & 0xFF) << 16);
                    regValue |= ((long) (memImage[2] & 0xFF) << 8);
                    regValue |= ((long) (memImage[3] & 0xFF));
                    break;
                default:
                    break;
            }

            return regValue;
        }
    }
