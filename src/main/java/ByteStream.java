/**
 * Reads or writes big-endian primitive values in a byte array through one shared cursor. The array
 * constructor sets reading mode, and the length constructor allocates a fresh array in writing
 * mode; no code changes the mode afterwards. Each read or write advances position by the value's
 * width. A call in the wrong mode does nothing, and reads return -1 or null in that case. No
 * bounds are checked, so running past the array end throws ArrayIndexOutOfBoundsException.
 */
public class ByteStream {

	//::::::: INSTANCE FIELDS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private byte[] buffer;
	private int position;
	// 0 = reading, 1 = writing
	private int mode;
	
	//::::::: CONSTRUCTORS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	
	public ByteStream(byte[] buffer) {
		this.buffer = buffer;
		position = 0;
		mode = 0;
	}

	public ByteStream(int length) {
		buffer = new byte[length];
		position = 0;
		mode = 1;
	}
	
	//::::::: INSTANCE METHODS :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public byte readByte() {
		if (mode == 1) return -1;
		byte value = buffer[position];
		position++;
		return value;
	}
	
	public void writeByte(byte value) {
		if (mode == 0) return;
		buffer[position++] = value;		
	}

	public short readShort() {
		if (mode == 1) return -1;
		// Only the low byte is masked, because & binds tighter than |; the high byte keeps its
		// sign, and the short cast keeps it too. For example, 0xFF 0xFE gives -2.
		short value = (short) ((buffer[position] << 8) | buffer[position + 1] & 0xFF);
		position += 2;
		return value;
	}

	public void writeShort(short value) {
		if (mode == 0) return;
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) (value >>> 0);		
	}

	public int readInt() {
		if (mode == 1) return -1;
		// Each byte is masked to 0..255 before shifting, so a negative byte cannot sign-extend
		// into the higher bits.
		int value = ((buffer[position]&0xFF) << 24) |
		((buffer[position+1]&0xFF) << 16) |
		((buffer[position+2]&0xFF) << 8) |
		(buffer[position+3]&0xFF);
		position += 4;
		return value;
	}

	public void writeInt(int value) {
		if (mode == 0) return;
		buffer[position++] = (byte) (value >>> 24);
		buffer[position++] = (byte) (value >>> 16);
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) (value >>> 0);
	}

	public long readLong() {
		if (mode == 1) return -1;
		// Each byte is cast to long before shifting; an int shift by 32 or more would wrap the
		// shift count and corrupt the result.
		long value = (((long)(buffer[position]&0xFF)) << 56) |
				(((long)(buffer[position+1]&0xFF)) << 48) |
				(((long)(buffer[position+2]&0xFF)) << 40) |
				(((long)(buffer[position+3]&0xFF)) << 32) |
				(((long)(buffer[position+4]&0xFF)) << 24) |
				(((long)(buffer[position+5]&0xFF)) << 16) |
				(((long)(buffer[position+6]&0xFF)) << 8) |
				((long)(buffer[position+7]&0xFF));
		position += 8;
		return value;
	}

	public void writeLong(long value) {
		if (mode == 0) return;
		buffer[position++] = (byte) (value >>> 56);
		buffer[position++] = (byte) (value >>> 48);
		buffer[position++] = (byte) (value >>> 40);
		buffer[position++] = (byte) (value >>> 32);
		buffer[position++] = (byte) (value >>> 24);
		buffer[position++] = (byte) (value >>> 16);
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) (value >>> 0);
	}
	
	public byte[] readBytes(int length) {
		if (mode == 1) return null;
		byte[] bytes = new byte[length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = buffer[position++];
		}
		return bytes;
	}
	
	public void writeBytes(byte[] bytes, int offset, int length) {
		if (mode == 0) return;
		int end = offset + length;
		// Copies bytes[offset] through bytes[offset+length-1] one at a time, each through
		// writeByte.
		for (int i = offset; i < end; i++) { writeByte(bytes[i]); }
	}
	
	/**
	 * Returns the backing array itself at full length, however far position has advanced.
	 */
	public byte[] getBytes() { return buffer; }

}
