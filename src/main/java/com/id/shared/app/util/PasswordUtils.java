package com.id.shared.app.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.Sha2Crypt;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Hashes and checks passwords by using Apache Commons Codec crypt functions.
 */
@SuppressWarnings("unused")
public class PasswordUtils
{

	private static final Logger LOGGER = Logger.getLogger(PasswordUtils.class);


	/**
	 * Hashes the given password with SHA-256 crypt and a random salt.
	 *
	 * @param password Cleartext password.
	 * @return The hashed password including its salt.
	 */
	@SuppressWarnings("WeakerAccess")
	public static String encryptPassword(String password) { return encryptPassword(password, null); }


	/**
	 * - Uses a random salt if the given salt is blank.
	 * - Hashes the given password with SHA-256 crypt and the salt.
	 *
	 * @param password Cleartext password.
	 * @param salt null, blank or a salt starting with "$5$".
	 * @return The hashed password including its salt.
	 */
	@SuppressWarnings({ "SameParameterValue", "WeakerAccess" })
	public static String encryptPassword(String password, String salt)
	{
		String res = null;
		if (StringUtils.isBlank(password))
		{
			String message = "Empty passwords are not allowed";
			LOGGER.error(message);
			throw new IllegalArgumentException(
					"The specified password is invalid (null, empty, or whitespaces only)");
		}
		if (StringUtils.isBlank(salt))
		{
			// A blank salt lets sha256Crypt pick a random one.
			res = Sha2Crypt.sha256Crypt(password.getBytes(StandardCharsets.UTF_8));
		}
		else if (salt.startsWith("$5$"))
		{
			// Only SHA-256 crypt salts are accepted; any other salt throws rather than falling
			// back to a random one.
			res = Sha2Crypt.sha256Crypt(password.getBytes(StandardCharsets.UTF_8), salt);
		}
		else
		{
			throw new IllegalArgumentException(
					"The specified salt is not valid (see Crypt class in Apache Codec)");
		}
		return (res);
	} // encryptPassword()


	/**
	 * @param givenPassword real unencrypted password.
	 * @param storedPassword value of db field for the same password.
	 * @return true if givenPassword is the unencrypted origin of storedPassword.
	 */
	public static boolean checkPassword(String givenPassword, String storedPassword)
	{
		boolean res;

		// Blank input throws instead of returning false.
		if (StringUtils.isBlank(givenPassword))
			throw new IllegalArgumentException(
					"The specified givenPassword is invalid (null, empty, or whitespaces only)");
		if (StringUtils.isBlank(storedPassword))
			throw new IllegalArgumentException(
					"The specified storedPassword is invalid (null, empty, or whitespaces only)");
		// Crypt.crypt takes the algorithm prefix and salt from storedPassword, so equal output
		// means the same cleartext; stored hashes of other crypt types are checked too.
		res = storedPassword.equals(Crypt.crypt(givenPassword, storedPassword));
		return (res);
	} // checkPassword()


	public static String extractSalt(String encryptedPassword)
	{
		if (StringUtils.isBlank(encryptedPassword))
			throw new IllegalArgumentException(
					"The specified password is invalid");
		if (!encryptedPassword.startsWith("$"))
			throw new IllegalArgumentException(
					"The specified password was not created by using PasswordUtils::encryptPassword()");
		final StringBuilder result = new StringBuilder();
		int i = 0;
		// copy at most 19 chars, ending at the first '$' after the "$n$" prefix
		for (char c : encryptedPassword.toCharArray())
		{
			// "$5$" plus a 16-char salt is 19 chars, so "$5$abcdefghijklmnop$hash" yields
			// "$5$abcdefghijklmnop", while "$5$abcd$hash" yields "$5$abcd$" including the closing
			// '$'.
			if (++i > 19)
				break;
			result.append(c);
			if (i > 3 && c == '$')
				break;
		} // for ...
		return (result.toString());
	} // extractSalt()

} // class PasswordUtils
