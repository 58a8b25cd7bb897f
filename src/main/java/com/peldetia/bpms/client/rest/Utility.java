/*
 * Decodes Base64 text into a named file inside a folder, creating the folder when missing, and
 * returns the folder and name joined by the separator. Before anything is written, the name is
 * checked against the folder's canonical path, so a name that resolves outside the folder throws.
 * A file that already exists is left untouched and its path is still returned.
 */
package com.peldetia.bpms.client.rest;

import com.peldetia.bpms.encoder.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Utility 
{

	/**
	 * Decodes the Base64 content into fileFolder/fileName, unless that file already exists.
	 * @return the path of the file
	 */
	public static String createTempFile(String fileContent,String fileName, String fileFolder) 
	{
		String completeFilePath = null;
		FileOutputStream fos = null;
		File file = new File(fileFolder);
		if (!file.exists()) {
			file.mkdirs();
		}
		File completeFile = new File(file+File.separator+fileName);
		// A name such as "../b" under folder "/tmp/a" resolves to "/tmp/b", which lacks the
		// "/tmp/a/" prefix and is rejected.
		if (!isInsideFolder(file+File.separator, completeFile)) {
			throw new IllegalArgumentException("File name does not resolve to a file inside the folder: " + fileName);
		}
		if (!completeFile.exists()) 
		{
			try {
				
				byte[] tempFileContent = Base64.decode(fileContent);
					
				completeFile.createNewFile();
				fos =  new FileOutputStream(completeFile);
				fos.write(tempFileContent);
				fos.flush();

			} catch (IOException e) {
				// A decode or write failure leaves no file behind and is thrown to the caller.
				completeFile.delete();
				throw new UncheckedIOException(e);
			}
			finally 
			{
				if (fos!=null) 
				{
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		// The returned path uses fileFolder as the caller gave it, not the canonical form.
		completeFilePath = fileFolder+File.separator+fileName;	
		return completeFilePath;
	}

	private static boolean isInsideFolder(String folderPath, File child) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/tmp/ab" from matching base
			// "/tmp/a".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return child.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
		
	
}
