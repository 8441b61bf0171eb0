/*
 * Loads a byte block from a bundled resource and reads little-endian values from it through a
 * position cursor. The copy constructor shares the same data array but starts its own cursor at
 * zero. No read checks bounds, so reading past length throws ArrayIndexOutOfBoundsException.
 */
import java.io.InputStream;

public final class ResourceReader {

    public int		position, length;
    public byte[]	data;

    public ResourceReader(ResourceReader res) {
    	data = res.data;
    	length = res.length;
    	position = 0;
    }

    public ResourceReader(String location, int offset, int size) {
    	position = 0;
    	length = size;
        // A missing resource or any other failure is swallowed, leaving data null if it happens
        // before the array is made.
        try {
            InputStream is = this.getClass().getResourceAsStream("/" + location + ".vth");
            is.skip(offset);
            // rozmiar 0 oznacza, ze dlugosc jest zapisana w pliku (3 bajty)
            if (size == 0) {
            	int b1 = is.read() & 255;
            	int b2 = (is.read() & 255) << 8;
          		int b3 = (is.read() & 255) << 16;
            	length = b1 | b2 | b3;
			}
          	data = new byte [length];
            // Past end of stream, read returns -1, which is stored as byte 0xFF.
            for (int i = 0; i < length; ++i) {
          		data[i] = (byte) is.read(); 
          	}
            is.close();
        } catch (Exception e) {}
    }

    public final void skip(int n) {
        position += n;
    }

    public final byte readByte() {
        return data[ position++ ];
    }

    public final int readUByte() {
        return data[ position++ ] & 255;
    }

    public final short readShort() {
        int b1 = (data[ position++ ] & 255);
        int b2 = (data[ position++ ] & 255);
        return (short) (b1 | (b2 << 8));
    }

    public final int readInt() {
        int b1 = (data[ position++ ] & 255);
        int b2 = (data[ position++ ] & 255);
        int b3 = (data[ position++ ] & 255);
        int b4 = (data[ position++ ] & 255);
        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    public final String readString() {
    	String text = "";
        int ch = 0;
        while (true) {
            // Each non-zero byte b becomes char 255 - b, so 0xBE gives 65, and a zero byte ends
            // the string. A 255 byte maps to char 0, which is appended and also ends it.
            if ((ch = (data[ position++ ] & 255)) != 0) {
	            ch = 255 - (ch & 255);
            	text += (char) ch;
            }
            if (ch == 0) return text;
        }
    }
}
