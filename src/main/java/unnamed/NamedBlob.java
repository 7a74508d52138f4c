/*
 * A storable record holding a name and a byte payload. The encoding is a modified-UTF-8 name, a
 * 4-byte big-endian length, then the raw bytes, and read parses the same layout back. write keeps
 * the id it is given but does not put it into the bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedBlob implements Record
{
	public int id = -1;
	public String name = null;
	public byte[] data = null;

	public NamedBlob()
	{
	}

	public NamedBlob(String name, byte[] data)
	{
		this.name = name;
		this.data = data;
	}

	public final void read(byte[] in) throws IOException
	{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(in);
		DataInputStream dataIn = new DataInputStream(byteIn);
		this.name = dataIn.readUTF();
		// The length prefix sizes the array; readFully throws EOFException if fewer bytes follow.
		this.data = new byte[dataIn.readInt()];
		dataIn.readFully(this.data);
		dataIn.close();
		byteIn.close();
	}

	public final byte[] write(int id) throws IOException
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		this.id = id;
		dataOut.writeUTF(this.name);
		dataOut.writeInt(this.data.length);
		dataOut.write(this.data);
		// DataOutputStream writes straight through to the byte stream, so the array is complete
		// before the streams close.
		byte[] buffer = byteOut.toByteArray();
		dataOut.close();
		byteOut.close();

		return buffer;
	}
}
