package com.id.shared;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtils
{
	private FileUtils()
	{
	}

	/**
	 * Copies source over target, replacing target when it exists.
	 */
	public static void copy(File source, File target) throws IOException
	{
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
