package daldario.atlas3ccl.protocol;

import daldario.log.Logger;

/**
 * Class implements a growable byte array buffer.
 */
class Buffer {

    /**
     * Bytes 0 to m_nValid-1 hold data. m_nSize is always the array length.
     */
    private byte m_byBuffer[];
    private int m_nSize;
    private int m_nValid;
    // to conform to the below strategy it is better to use extra 2K
    private static final int m_BLOCKSIZE = 4096;

    // Constructor
    Buffer(int nSize) {
        m_nSize = nSize;
        m_nValid = 0;
        m_byBuffer = new byte[m_nSize];
    } // END Constructor

    // Get methods
    byte[] getData() {
        // Returns the internal array, not a copy. Only the first getValid() bytes are meaningful,
        // and a later add may replace the array.
        return m_byBuffer;
    }

    int getSize() {
        return m_nSize;
    }

    int getValid() {
        return m_nValid;
    }

    // Action methods
    void add(byte[] arrayToAdd) {
        int nArrayToAddSize = arrayToAdd.length;

        // Check the buffer size, increase it if required
        checkBufferSize(nArrayToAddSize);

        // Actual placing of the byte array into the buffer
        System.arraycopy(arrayToAdd, 0, m_byBuffer, m_nValid, nArrayToAddSize);

        m_nValid += nArrayToAddSize;
    } // END: add

    /**
     * Keeps the allocated capacity and only resets the fill count.
     */
    void clear() {
        m_nValid = 0;
    }

    /**
     * This function makes sure that the buffer size is big enough to add
     * (nLen) characters to the end of the current content. If buffer is too
     * small, it is grown by the missing amount plus 2K, rounded up to a
     * multiple of BLOCKSIZE bytes.
     * @param nLen how much to add into the buffer
     */
    private void checkBufferSize(int nLen) {
        // Example: size 4096, valid 4000, adding 500 gives n=404. (4096+404+2048+4095)/4096*4096 =
        // 8192.
        if(m_nValid + nLen > m_nSize) {
            int n = (m_nValid + nLen) - m_nSize;
            // rounded up to whole blocks of BLOCKSIZE
            int nIncrease = (m_nSize + n + (2 * 1024) + m_BLOCKSIZE - 1)/
                    m_BLOCKSIZE *(m_BLOCKSIZE);
            byte[] byNewBuffer = new byte[nIncrease];
            m_nSize = nIncrease;
            Logger.defaultLogger.log("ccl.debug", "buffer size increased to {0}", m_nSize);
            // Only the valid bytes are carried over to the new array.
            System.arraycopy(m_byBuffer, 0, byNewBuffer, 0, m_nValid);
            m_byBuffer = byNewBuffer;
        }
    }

}
