package melratec;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer with one cursor for reads and writes, in the set byte order (little
 * endian until set). Text is one byte per character.
 */
public class ByteArray {

    private byte[] bytes = new byte[0];
    private int length = 0;
    private int position = 0;
    private ByteOrder endian = ByteOrder.LITTLE_ENDIAN;

    public void setEndian(ByteOrder endian) {
        this.endian = endian;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private void write(long value, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            int shift = endian.equals(ByteOrder.BIG_ENDIAN) ? 8 * (size - 1 - i) : 8 * i;
            data[i] = (byte) (value >>> shift);
        }
        writeBytes(data);
    }

    private long read(int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int shift = endian.equals(ByteOrder.BIG_ENDIAN) ? 8 * (size - 1 - i) : 8 * i;
            value |= (long) (bytes[position + i] & 0xFF) << shift;
        }
        position += size;
        return value;
    }

    public void writeBytes(byte[] data) {
        if (position + data.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(position + data.length, bytes.length * 2));
        }
        System.arraycopy(data, 0, bytes, position, data.length);
        position += data.length;
        length = Math.max(length, position);
    }

    public void writeByte(int value) {
        writeBytes(new byte[] { (byte) value });
    }

    public void writeShort(int value) {
        write(value, 2);
    }

    /**
     * The low 32 bits of the value, so -1 writes FFFFFFFF.
     */
    public void writeUnsignedInt(int value) {
        write(value, 4);
    }

    public void writeUTFBytes(String value) {
        writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public int readUnsignedShort() {
        return (int) read(2);
    }

    /**
     * The 32 bits as an int, so FFFFFFFF reads as -1.
     */
    public int readUnsignedInt() {
        return (int) read(4);
    }

    /**
     * Each byte becomes the character of the same (signed) value, so FF gives \uFFFF.
     */
    public String readUTFBytes(int len) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < len && position < length; i++) {
            text.append((char) bytes[position++]);
        }
        return text.toString();
    }

    /**
     * The bytes from the cursor to the end.
     */
    public byte[] getBytes() {
        return Arrays.copyOfRange(bytes, position, length);
    }

    public void clear() {
        bytes = new byte[0];
        length = 0;
        position = 0;
    }
}
