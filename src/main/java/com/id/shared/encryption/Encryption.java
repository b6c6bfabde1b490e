package com.id.shared.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts values stored in property files (database user names and passwords).
 * AES in CBC mode with PKCS5 padding; each result starts with its random 16-byte IV, so one value
 * encrypts differently each time and every result decrypts with the same key.
 */
public class Encryption
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/** The application's key for property values is derived from this phrase. */
	private static final String KEY_PHRASE = "com.id.shared.encryption.Encryption";

	private static Encryption current = null;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	protected Encryption()
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static synchronized Encryption current()
	{
		if (current == null)
			current = new Encryption();
		return current;
	}

	public byte[] encrypt(byte[] data)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] res = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, res, IV_LENGTH, encrypted.length);
			return res;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * Data that was not made by encrypt throws IllegalArgumentException.
	 */
	public byte[] decrypt(byte[] data)
	{
		if (data.length < 2 * IV_LENGTH)
			throw new IllegalArgumentException("Not an encrypted value");
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Not an encrypted value", e);
		}
	}
}
