import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Ints read from a byte array, or written to a new one, four bytes each, high byte first.
 */
public final class DataStream {
    private final ByteArrayInputStream in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public DataStream(byte[] data) {
        this.in = new ByteArrayInputStream(data);
    }

    public final int readInt() {
        // Each read() gives one byte as 0 to 255, so bytes 1, 2, 3, 4 join into 0x01020304.
        return this.in.read() << 24 | this.in.read() << 16 | this.in.read() << 8 | this.in.read();
    }

    public final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // write() keeps only the low eight bits, so the shifted value needs no mask.
            this.out.write(value >>> shift);
        }
    }

    public final byte[] toByteArray() {
        return this.out.toByteArray();
    }
}
