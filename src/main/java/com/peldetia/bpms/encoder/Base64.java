package com.peldetia.bpms.encoder;

import java.io.IOException;

/**
 * The Base64 encoding that file contents and password digests travel in.
 */
public class Base64
{
	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws IOException
	{
		try
		{
			return java.util.Base64.getDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Not valid Base64: " + e.getMessage(), e);
		}
	}
}
