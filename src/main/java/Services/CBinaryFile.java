package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** An object's stored data, read in order; its numbers are little-endian. */
public class CBinaryFile {

	private final ByteBuffer data;

	public CBinaryFile(byte[] bytes)
	{
		// Little-endian means the bytes 01 00 read as the short 1.
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		// Each read moves the position on; reading past the end throws BufferUnderflowException.
		return data.getShort();
	}

	public int readInt()
	{
		return data.getInt();
	}
}
