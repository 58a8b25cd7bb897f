package com.peldetia.bpms.engine.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader
{
	/**
	 * Reads the stream to its end and returns all of its bytes.
	 */
	public static byte[] read(InputStream is) throws IOException
	{
		return is.readAllBytes();
	}
}
