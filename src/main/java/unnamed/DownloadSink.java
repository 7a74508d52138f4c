/*
 * Splits a download into a decimal status code ending in '|' and a body that is streamed to
 * output. The header may arrive over several write calls, and getResultCode gives -1 until it is
 * complete. Also holds static checks for comma-separated email address lists.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DownloadSink implements ByteSink
{
	public OutputStream output;
	private boolean headerParsed;
	private StringBuffer header;
	private byte status;
	
	
	public DownloadSink(OutputStream output)
	{
		headerParsed = false;
		header = new StringBuffer();
		status = -1;
		this.output = output;
	}
	
	/**
	 * Returns null because the body goes to output instead of being buffered.
	 */
	public final byte[] toByteArray()
	{
		return null;
	}
	
	public final void begin(int capacity)
	{
		
	}
	
	
	/**
	 * Each byte is cast to char, so the header must be ASCII digits. For the chunks "2" and then
	 * "0|abc", the first call only buffers '2'; the second reads '0', stops after '|', sets the
	 * status to 20 and writes "abc". A header that is not a number within byte range makes
	 * parseByte throw.
	 */
	public final void write(byte[] buffer,int offset,int count)throws IOException
	{
		int i = 0;
		if (!headerParsed)
		{
			boolean done = false;
			while(i < count && !done)
			{
				int b = buffer[offset+i];
				char c = (char)b;
				done = ('|' == c);
				if (!done) header.append(c);
				i++;
			}
			if(done)
			{
				headerParsed = true;
				String hdr = header.toString();
				status = Byte.parseByte(hdr);
			}
		}
		
		// i now points just past '|', so the separator is never written. Once the header was
		// finished in an earlier call, i stays 0 and the whole chunk is written.
		if (headerParsed)
			output.write(buffer, offset+i, count-i);
	}
	
	
	public final byte getResultCode()
	{
		return status;	
	}
	
	
	/**
	 * Clears the header state so that the sink can read a new response into the same stream.
	 */
	public final void reset()
	{
		headerParsed = false;
		header.setLength(0);
		status = -1;
	}

	
	public DownloadSink()
	{
	}

	
	public static String findInvalidAddress(String to)
	{
		Tokenizer tok = new Tokenizer(to,", ");
		boolean valid = true;
		String address = null;
		while(tok.hasMoreTokens() && valid)
		{
			address = tok.nextToken().trim();
			
			if(address.length()>0)
				valid = isValidEmail(address);
		}
		if(valid)
			return null;
		else
			return address;
	}

	public static boolean isValidEmail(String email)
	{
		if (email == null)
			return false;
		int at = email.indexOf('@');
		if (at == 0 || at == -1 || at != email.lastIndexOf('@'))
			return false;
		else
		{
			int dot = email.lastIndexOf('.');
			// Make sure dot comes after at sign
			if (at > dot)
				return false;
			// Make sure the top-level domain contains at least 2 chars
			if (email.length()-dot-1 < 2)
				return false;
			// Make sure a domain name exists between at and dot
			if (dot-at <= 1)
				return false;
			
			String username = email.substring(0, at);
			String domain = email.substring(at+1);
			
			// Check user name
			boolean valid = true;
			for (int i = 0, len = username.length(); i < len && valid; i ++)
			{
				char c = username.charAt(i);
				if (i == 0)
				{
					// The first character of the user name may not be '.', but later characters
					// may.
					valid = ("!#$%&'*+-/=?^_`{|}~.".indexOf(c) != -1 && c != '.') ||
								 (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
				}
				else
				{
					valid = "!#$%&'*+-/=?^_`{|}~.".indexOf(c) != -1 ||
								 (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
				}
			}
			
			// Check domain
			if (valid)
			{
				Tokenizer tokenizer = new Tokenizer(domain,'.');
				// Checks every domain label except the last, which was only length-checked above.
				// Each label must have 1 to 63 characters, start with a letter or digit and
				// contain only letters, digits or hyphens.
				for (int i = 0, count = tokenizer.tokens.size(), len; i < count - 1 && valid; i ++)
				{
					String word = tokenizer.nextToken();
					len = word.length();
					if (len == 0 || len > 63)
					{
						valid = false;
					}
					else
					{
						char c = word.charAt(0);
						valid = ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
						for (int j = 1; j < len && valid; j ++)
						{
							c = word.charAt(j);
							valid = ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-');
						}
					}
				}
			}
			return valid;
		}
	}
	
}
