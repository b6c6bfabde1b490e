package com.id.shared;

import com.id.shared.app.util.CmdLineHelpParser;
import com.id.shared.app.util.TextUtils;
import com.id.shared.app.util.regex.AbstractSubstitution;
import com.id.shared.app.util.regex.RegexHelper;
import com.id.shared.encryption.Encryption;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/* ----------------------------------------------------------------
                       FILE PROPERTIES.JAVA
  ---------------------------------------------------------------- */
/**
 * This class extends the Java properties class and is backed by a file.
 * Values read via getProperty or get resolve references of the form
 * ${KEY}: SERVER_HOME and IP are resolved by this class, any other key
 * is replaced by the value of that property. A reference written as
 * $${KEY} is left unresolved as ${KEY}.
 *
 * @see java.util.Properties
 */
public class FileProperties extends Parameter
{
	private static final Logger logger = Logger.getLogger(FileProperties.class);

	private static final String SERVER_HOME = "SERVER_HOME";
	private static final String	IP = "IP";

	static final long serialVersionUID = 23794171284421766L;
	
	private static FileProperties current = null;
	
	/** enthält Name der Property-Datei. */
	private static String fileName = "diacos.properties";
	/**
	 * When false, check4PropertyFile neither restores from nor writes the .bck copy.
	 */
	private static boolean autoBackup = true;
	
	/**
	 * Holds the entries in file order; load and store delegate to it.
	 */
	private final IDProperties origProps = new IDProperties(this);

	/** enthält Inhalt von <code>SERVER_HOME</code>. */
	private String serverHome;

	/** enthält Inhalt von <code>ip</code>. */
	private String ip;

/** -----------------------------------------------
              d i a c o s . p r o p e r t i e s
     ----------------------------------------------- */
	/** 
	 * Standard Constructor lädt das aktuelle Parameterfile (Standard: 'diacos.properties')
	 */
		public FileProperties()
		{
			this(fileName);
		}

/** -----------------------------------------------
              F i l e P r o p e r t i e s
     ----------------------------------------------- */
	/** 
	 * Constructor lädt Parameterfile 'name'
	 */
		public FileProperties(String name)
		{
			// A null name yields an empty instance without touching any file or backup.
			if(name == null)
				return;

			// check if property file has correct size
			// if not try to use the backup file
			check4PropertyFile(name);

			InputStream is = null;
			try
			{
				File propFile = new File(name);
				is = new FileInputStream(propFile); // throws FileNotFoundException
				load(is);
				name = propFile.getAbsolutePath();
			}
			catch (Exception e)
			{
				// A missing or unreadable file is only logged, not thrown.
				logger.warn("Cannot load properties from file: " + name , e);
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						logger.debug("Exception occured while closing stream!", e);
					}
				}
			}

		}

/** -----------------------------------------------
              c u r r e n t
     ----------------------------------------------- */
	/** Singleton.<br>
	 * Holt den aktuellen properties, der hier verwaltet wird.
	 * Wurde noch kein solcher properties erzeugt, wird er neu generiert!
	 * @return <code>FileProperties</code>
	 */
		public synchronized static FileProperties current()
		{
			// Built lazily on first use from the static fileName.
			if(current == null)
			{
				current = new FileProperties();
			}

			return(current);
		}

	public synchronized static void setFileName (String s)
	{
		// An empty current name is always replaced. A changed name drops the cached instance, so
		// the next current() loads the new file; holders of the old instance keep it. A null s
		// clears fileName, and current() then builds an empty instance.
		if(TextUtils.isEmpty(fileName) || !fileName.equals(s))
		{
			fileName = s;
			current = null;
		}
	}

	/**
	 * check if property file has a valid length (>= 10)
	 * we want to avoid to delete all properties !!!
	 * 
	 * @param name file name
	 */
    private static void check4PropertyFile (String name)
    {
    	if(!autoBackup)
    	return;
    	
	    File propFile   = new File (name);
	    File backupFile = new File (name + ".bck");
	    
	    // Restoring must come before the backup below; otherwise a truncated file (under 10 bytes)
	    // would overwrite a good .bck copy.
	    if(!propFile.exists() || propFile.length() < 10)
	    {
	        logger.info ("FileProperties.check4PropertyFile: property file '" + propFile.getAbsolutePath () + "' not exists or empty");
	        if (backupFile.exists ())
	        {
	            try
	            {
	                logger.info ("FileProperties.check4PropertyFile: replace property file with '" + backupFile.getAbsolutePath () + "'");
	                FileUtils.copy (backupFile, propFile);
	            }
	            catch (Exception e)
	            {
	                logger.warn (e.getClass().getSimpleName() + " occured while replacing property file!", e);
	            }
	        }
	    }

	    // After any restore, the current file, when it exists, is copied over the .bck file on
	    // every load.
	    try
	    {
	        if (propFile.exists ())
	        {	        	
	            FileUtils.copy (propFile, backupFile);
	        }
	    }
	    catch (Exception e)
	    {
	        logger.warn (e.getClass().getSimpleName() + " occured while backing up property file!", e);
	    }
    }

	/** -----------------------------------------------
	      r e l o a d
	     ----------------------------------------------- */
	/**
	 * reload the last current file properties
	 */
      public synchronized void reload()
	  {
	    InputStream is = null;
	    try
	    {
	      // Both views are emptied before loading, so keys removed from the file do not survive.
	      // If the file cannot be read, the instance stays empty. The cached serverHome and ip are
	      // kept.
	      clear();
	      origProps.clearOrigListOfValues();
	      
	      check4PropertyFile(fileName);
	      
	      // reload and both save methods use the static fileName, not the name this instance was
	      // constructed with.
	      File propFile = new File (fileName);
	      is = new FileInputStream (propFile); // throws FileNotFoundException
	      load (is);
	    }
	    catch (Exception e)
	    {
	      logger.warn ("Cannot reload properties from file: " + fileName , e);
	    }
	    finally
	    {
	      if (is != null)
	      {
	        try
	        {
	          is.close ();
	        }
	        catch (IOException e)
	        {
	          logger.debug ("Exception occured while closing stream!", e);
	        }
	      }
	    }
	  }

/** -----------------------------------------------
              g e t F i l e  N a m e
     ----------------------------------------------- */
	/**
	 * 
	 * @return String filename für current properties
	 */
		public synchronized static String getFileName()
		{
			return(fileName);
		}


/** -----------------------------------------------
              g e t R e q u i r e d P a r a m e t e r
     ----------------------------------------------- */
    /**
     * File properties have no required parameters.
     *
     * @return <code>String[]</code> empty array.
     */
        @Override
        public String[] getRequiredParameter()
        {
            String []a = {};

            return a;
        }

/** -----------------------------------------------
              exists
     ----------------------------------------------- */
	/**
	 * Hereby we can test if the current properties are already created.
	 *
	 * @return true, if the current instance exists
	 */
		public static boolean exists()
		{
			return(current != null);
		}

    /** Stores the properties in their original order. */
    @Override
    public synchronized void store (Writer writer, String header) throws IOException
    {
    	origProps.store (writer, header);
    }

    /** Stores the properties in their original order. */
    @Override
    public synchronized void store (OutputStream out, String header) throws IOException
    {    	
    	origProps.store (out, header);
    }
	
/** -----------------------------------------------
              s a v e P r o p e r t i e s i N o  H e a d e r
     ----------------------------------------------- */
	/**
	 * Saves all rows of the intern properties, without a header.
	 * 
	 * @return boolean true, if all right.
	 */
		public boolean savePropertiesNoHeader()
		{
			boolean yesHeader = false;
			try (FileOutputStream out = new FileOutputStream(fileName))
			{
				store(out, null);

				yesHeader     = true;
			}
			catch(Exception e)
			{
				logger.error("Cannot save properties without header to file " + fileName , e);
			}
			return(yesHeader);
		}

/** -----------------------------------------------
              s a v e P r o p e r t i e s
     ----------------------------------------------- */
	/**
	 * Saves all rows of the intern properties.
	 * 
	 * @return boolean true, if all right.
	 */
		public boolean saveProperties()
		{
			
			String header = "#****\n"
	                      + "#**** DIACOS.PROPERTIES\n"
						  + "#**** Configuration file for ID LOGIK Server\n"
						  + "#****\n\n";

			boolean yesHeader = false;
			try (FileOutputStream out = new FileOutputStream(fileName))
			{
				store(out, header);

				yesHeader = true;
			}
			catch (Exception e)
			{
				logger.error("Cannot save properties with header to file "+ fileName , e);
			}
			return yesHeader;
		}

/** -----------------------------------------------
                       clone
     ----------------------------------------------- */
	/** Erzeugt einen Duplicate dieser aktuellen Parameter.
	 */
		public FileProperties cloneProperties()
		{
			// Reads the file again, so unsaved changes in this instance are not in the copy, and
			// the backup check runs again.
			return(new FileProperties(fileName));
		}


/** -----------------------------------------------
              load
     ----------------------------------------------- */
	/**
	 * Load properties from reader.
	 *
	 * @param reader Reader from the last properties
	 * @exception IOException
	 */
	@Override
	public synchronized void load(Reader reader) throws IOException
	{
		origProps.load(reader);
	}

/** -----------------------------------------------
                       load
     ----------------------------------------------- */
	/**
	 * Load properties from InputStream.
	 *
	 * @param input InputStream from the last properties
	 * @exception IOException
	 */
	@Override
	public synchronized void load(InputStream input) throws IOException
	{
		origProps.load(input);
	}


	/** @see com.id.shared.IDProperties#putAfter */
	public synchronized Object setPropertyAfter(String key, String keyAfter, String value)
	{
		return putAfter(key, keyAfter, value);
	}
	
	/** @see com.id.shared.IDProperties#putAfter */
	public synchronized Object putAfter(String key, Object afterKey, Object value)
	{
		// The table entry is made under afterKey; key goes to origProps only. setEncryptedValue
		// passes the existing url key as key and the new ".encrypted" key as afterKey.
		origProps.putAfter(key, afterKey, value);
		return super.put(afterKey, value);
	}

	/** @see com.id.shared.IDProperties#removeProperty(String) */
	public synchronized Object removeProperty(String key)
	{
		origProps.removeProperty(key);
		return super.remove(key);
	}
	
	@Override
	public synchronized Object put(Object key, Object value)
	{
		// Both origProps and the table are written, so store, which writes from origProps, and
		// lookups see the same entries.
		origProps.put(key, value);
		return super.put(key, value);
	}

	@Override
	public synchronized String getProperty(String key)
	{
	    // The requested key starts the visited set, so a value that refers to its own key keeps
	    // that reference.
	    return substitute(super.getProperty(key), newHashSet(key));
	}

	@Override
	public synchronized String getProperty(String key, String defaultValue)
	{
		String value = super.getProperty(key);
		if (value == null)
			value = defaultValue;
		return substitute(value, newHashSet(key));
	}

	private Set<String> newHashSet(String key)
	{
		Set<String> set = new LinkedHashSet<String>();
		// A null key leaves the set empty.
		if (key != null) set.add(key);
		return set;
	}
	
	// resolves nested references; keys already visited are not resolved again to avoid endless recursion
	private String getSuperGetProperty(String key, String defaultValue, Set<String> visitedKeys)
	{
		String value = super.getProperty(key);
		if (value == null)
			value = defaultValue;
		
		// A key already in visitedKeys is returned with its raw value, unresolved. With A=${B} and
		// B=${A}, getProperty("A") yields "${B}" instead of recursing forever. The set is shared
		// by all references in one lookup, so a key met a second time is not resolved again
		// either.
		if (!visitedKeys.contains(key))
		{
			visitedKeys.add(key);
			value = substitute(value, visitedKeys);
		}
		return value;
	}

	private String substitute(String value, final Set<String> visitedKeys)
	{
		if (value == null) return value;
		
		// Matches ${KEY} and $${KEY}. The key part is non-greedy, so it ends at the first '}', and
		// "${A}${B}" gives two matches, A and B. An empty ${} is not matched.
		Pattern pattern = Pattern.compile("\\$?\\$\\{(.+?)}");
		AbstractSubstitution substitution = new AbstractSubstitution()
		{
			@Override
			public void appendSubstitution(StringBuilder appendable, MatchResult result, int offset, CharSequence src)
			{
				String complete = result.group(0);
				// A leading "$$" is the escape: dropping the first character leaves "${KEY}" in
				// the output, unresolved.
				if (complete.length() >= 2 && complete.charAt(1) == '$')
				{
					appendable.append(complete.substring(1));
				}
				else
				{
					// SERVER_HOME and IP are answered by this class even when the file has no such
					// key. Any other key is looked up with the whole match as default, so an
					// unknown key stays in the text as "${KEY}".
					String key = result.group(1);
					if (SERVER_HOME.equals(key))
						complete = getServerHome();
					else if (IP.equals(key))
						complete = getIP();
					else
						complete = getSuperGetProperty(key, complete, visitedKeys);
					appendable.append(complete);
				}
			}
		};
		return RegexHelper.substitute(pattern, substitution, value).toString();
	}
	
	@Override
	public synchronized Object get(Object key)
	{
		return get(key, true);
	}
	
	public synchronized Object get(Object key, boolean substitute)
	{
		Object value = super.get(key);
		// Only String values are substituted; get(key, false) returns the stored value as is.
		if (substitute && value != null && value instanceof String)
			value = substitute((String)value, newHashSet((String)key));
		return value;
	}

	/**
	 * Returns the property "SERVER_HOME" or, if it is not set,
	 * the working directory using unix separator characters ('/')
	 *
	 * @return SERVER_HOME
	 */
    public synchronized String getServerHome ()
    {
    	if (serverHome == null)
    	{
    		// Read through the superclass, bypassing the substitution in getProperty. The result
    		// is cached: later changes to SERVER_HOME or a reload are not picked up.
    		serverHome = super.getProperty (SERVER_HOME);
    		
	        if (TextUtils.isEmpty (serverHome))
	        {
	            // The parent of a relative file is the working directory; separators become '/',
	            // e.g. "C:\srv\app" gives "C:/srv/app".
	            String p = new File("foo").getAbsoluteFile().getParent(); 
	            serverHome = p.replace(System.getProperty ("file.separator"), "/");
	        }
    	}

        return (serverHome);
    }
    
    /**
     * this method tries to guess the machine ip address
     *
     * @return local ip address
     */
    public String getIP ()
    {
    	if (ip == null)
    	{
    		try
    		{
    			ip = InetAddress.getLocalHost().getHostAddress();
    		}
    		catch (Exception e)
    		{
    			ip = "0.0.0.0";
    		}
    	}

    	return ip;
    }
	
	/**
	 * Get scorer database password from parameter file.
	 *
	 * @return scorer database password
	 */
		public String getScorerDBPwd()
		{
			String scorerDBPwd = "";
			// The encrypted key wins over the plain one. A decryption error is thrown to the
			// caller, unlike in getDecryptedProperty.
			String crypted = super.getProperty("scorer.persistence.hibernate.connection.password.encrypted", "");
			if(!TextUtils.isEmpty(crypted))
			{
				byte [] encBytes = Utils.String2ByteArray(crypted);
				byte [] bytes    = Encryption.current().decrypt(encBytes);
				// Decoded with the platform default charset, matching value.getBytes() in the
				// setters.
				String  decryptedValue = new String(bytes);
				scorerDBPwd   = decryptedValue;
			}
			else
				scorerDBPwd = super.getProperty("scorer.persistence.hibernate.connection.password","");

				return(scorerDBPwd);
		}

	/**
	 * Get scorer database user from parameter file.
	 *
	 * @return scorer database user
	 */
		public String getScorerDBUser()
		{
			String scorerDBUser = "";
			
			String crypted = super.getProperty("scorer.persistence.hibernate.connection.username.encrypted", "");
			if(!TextUtils.isEmpty(crypted))
			{
				byte [] encBytes = Utils.String2ByteArray(crypted);
				byte [] bytes    = Encryption.current().decrypt(encBytes);
				String  decryptedValue = new String(bytes);
				scorerDBUser   = decryptedValue;
			}
			else
				scorerDBUser = super.getProperty("scorer.persistence.hibernate.connection.username","");

				return(scorerDBUser);
		}
		
	public void setDBPwd(String password, String dbname)
	{
		setEncryptedValue(password, 
				dbname + ".persistence.hibernate.connection.password",
				dbname + ".persistence.hibernate.connection.url");
	}

	public void setDBUser(String username, String dbname)
	{
		setEncryptedValue(username, 
				dbname + ".persistence.hibernate.connection.username",
				dbname + ".persistence.hibernate.connection.url");
	}

	public void setEncryptedValue(String value, String key, String urlKey)
	{
		// A null or empty value or key changes nothing.
		if(!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key))
		{
			String crypted = Utils.ByteArray2String(
					Encryption.current().encrypt(value.getBytes()));

			// When urlKey is present, the encrypted entry is placed relative to it; otherwise it
			// is simply added.
			if(urlKey != null && containsKey(urlKey))
			{
				setPropertyAfter(urlKey, key + ".encrypted", crypted);
			}
			else
			{
				setProperty(key + ".encrypted", crypted);
			}
			// The plain key is kept but blanked, so the clear text is no longer stored.
			if(containsKey(key))
				setProperty(key, "");
		}
	}

	/**
	 * Set scorer database password to parameter file.
	 *
	 * @param psw scorer database password
	 */
	@Deprecated
		public void setScorerDBPwd(String psw)
		{
			if(!TextUtils.isEmpty(psw))
			{
				String crypted = Utils.ByteArray2String(
						Encryption.current().encrypt(psw.getBytes()));

				setProperty("scorer.persistence.hibernate.connection.password.encrypted",
						crypted);

				if(containsKey("scorer.persistence.hibernate.connection.password"))
					setProperty("scorer.persistence.hibernate.connection.password", "");
			}
		}

	/**
	 * Set scorer database user to parameter file.
	 *
	 * @param usr scorer database user
	 */
	@Deprecated
		public void setScorerDBUser(String usr)
		{
			if(!TextUtils.isEmpty(usr))
			{
				String crypted = Utils.ByteArray2String(
						Encryption.current().encrypt(usr.getBytes()));

				setProperty("scorer.persistence.hibernate.connection.username.encrypted",
						crypted);

				if(containsKey("scorer.persistence.hibernate.connection.username"))
					setProperty("scorer.persistence.hibernate.connection.username", "");
			}
		}

	/**
	 * Allgemein Methode um Verschlüsselte Keys einzufügen
	 * 
	 * @param key Schlüssel der Eigenschaft im parameter-file
	 * @param value Wert der Eigenschaft im parameter-file
	 */
	public void setEncryptedProperty(String key, String value)
	{
		if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
		{
			String crypted = Utils.ByteArray2String(
					Encryption.current().encrypt(value.getBytes()));
			
			// The ciphertext is stored under key itself, without an ".encrypted" suffix;
			// getDecryptedProperty reads it back.
			setProperty(key, crypted);
		}
	}

	/**
	 * Methode um verschlüsselt gespeicherte strings zu holen
	 * 
	 * @param key key den string zu lesen
	 * @return entschlüsselt String
	 */
	public String getDecryptedProperty(String key)
	{
		String pncrypted = "";
		String value  = super.getProperty(key, "");
		
		try
		{
	        if(!TextUtils.isEmpty(value))
	        {
				byte [] encBytes = Utils.String2ByteArray(value);
				byte [] bytes    = Encryption.current().decrypt(encBytes);
				pncrypted   = new String(bytes);
			}
		}
		catch (Exception e)
		{
			// Any failure to decode or decrypt is logged at debug level and yields "".
			logger.debug(String.format("Error reading and decrypting a value (key=%s)", key), e);
		}

		return(pncrypted);
	}

	public static void main(String []args)
	{
		CmdLineHelpParser parser = new  CmdLineHelpParser();
		CmdLineParser.Option fileOpt  = parser.addStringOption('f', "file");
		CmdLineParser.Option keyOpt   = parser.addStringOption('k', "key");
		CmdLineParser.Option valueOpt = parser.addStringOption('v', "value");
		
		CmdLineParser.Option read     = parser.addBooleanOption('r', "read");
		CmdLineParser.Option write    = parser.addBooleanOption('w', "write");
		CmdLineParser.Option crypt    = parser.addBooleanOption('e', "encryption");
		
		parser.addHelp(fileOpt , "ID LOGIK Server Property Datei");
		parser.addHelp(keyOpt  , "Schl\u00fcssel der Eigenschaft");
		parser.addHelp(valueOpt, "Wert der Eigenschaft");

		parser.addHelp(read, "Wert einer Eigenschaft lesen");
		parser.addHelp(write, "Wert einer Eigenschaft setzen");
		parser.addHelp(crypt, "Wert einer Eigenschaft ist verschl\u00fcsselt in Datei");

		try
		{
			parser.parse(args);
		
			String file = (String)parser.getOptionValue(fileOpt);

			// Set before the first current() call, so the chosen file is the one loaded.
			if(file != null)
				setFileName(file);
			
			String key = (String)parser.getOptionValue(keyOpt);
			if(key == null || "".equals(key))
				throw new Exception("Schl\u00fcssel einer Eigenschaft (--key) nicht angegeben.");
	
			String value = (String)parser.getOptionValue(valueOpt);
			if(value == null)
				value = "";

			Boolean readVal  = (Boolean)parser.getOptionValue(read);
			if(readVal == null) readVal   = false;

			Boolean writeVal = (Boolean)parser.getOptionValue(write);
			if(writeVal == null) writeVal = false;

			Boolean encVal   = (Boolean)parser.getOptionValue(crypt);
			if(encVal == null)   encVal   = false;

			// Read runs before write, so with both -r and -w the old value is printed.
			if(readVal)
			{
				// With -e the stored ciphertext is decrypted; otherwise ${...} references are
				// resolved.
				if(encVal)
					System.out.println(current().getDecryptedProperty(key));
				else
					System.out.println(current().getProperty(key));
			}

			if(writeVal)
			{
				if(encVal)
					current().setEncryptedProperty(key, value);
				else
					current().setProperty(key, value);
				// Every write rewrites the whole file with the header, even when
				// setEncryptedProperty ignored an empty value.
				current().saveProperties();
			}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			parser.printUsage();
			// Any error, including a missing --key, prints the message and usage, then exits with
			// status 1.
			System.exit(1);
		}
	}

	public static boolean isAutoBackup()
	{
		return autoBackup;
	}

	public static void setAutoBackup(boolean autoBackup)
	{
		FileProperties.autoBackup = autoBackup;
	}
}
