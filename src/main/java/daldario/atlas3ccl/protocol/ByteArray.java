package daldario.atlas3ccl.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Representation of a byte array object sent over the network.
 */
public class ByteArray {

    private final byte[] m_bytes;

    public ByteArray(byte[] bytes) {
        // A null input becomes an empty array. The clone keeps later changes by the caller out of
        // this object.
        m_bytes = (bytes != null ? bytes : new byte[0]).clone();
    }

    /**
     * Obtains a copy of byte array contained in this class
     * @return copy of the bytes
     */
    public byte[] copy() {
        return m_bytes.clone();
    }

    /**
     * Writes the internal bytes directly, without copying.
     */
    public void write(OutputStream out) throws IOException {
        out.write(m_bytes);
    }

    public void write(Buffer buffer) {
        buffer.add(m_bytes);
    }

    public int length() {
        return m_bytes.length;
    }
}
