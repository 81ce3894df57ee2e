package pde.utilities;

public enum WordSize {

        BYTE, WORD, DWORD, QWORD;

        /**
         * Number of bytes in one word of this size: 1, 2, 4 or 8.
         */
        public int numBytes() {
            switch (this) {
                case BYTE:
                    return 1;
                case WORD:
                    return 2;
                case DWORD:
                    return 4;
                case QWORD:
                    return 8;
                default:
                    // Never reached with the four constants, but the method must return on every
                    // path.
                    return 1;
            }
        }
    }
