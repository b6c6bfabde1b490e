/*
 * Holds one security setting: a module, a type, an optional key and parameters.
 * DatabaseAdministration.setSecurityDescriptions applies it under one of the three *_DESC keys
 * below.
 */
package com.midaza.jdo.admin;

import java.util.Properties;

public class SecurityDescription {

	public static final String COMMUNICATION_DESC = "communicationDesc";

	public static final String ENCRYPTION_DESC = "encryptionDesc";

	public static final String RECODING_DESC = "recodingDesc";

	private String module;

	private String type;

	private byte[] key;

	private Properties params;

	public SecurityDescription(String module, String type, Properties props) {
		this(module, type, null, props);
	}

	/**
	 * Key and properties are copied, so later changes by the caller do not reach this description;
	 * a null argument leaves its field null.
	 */
	public SecurityDescription(String module, String type, byte[] key,
		Properties props) {
		this.module = module;
		this.type = type;

		if (key != null)
			this.key = key.clone();

		if (props != null)
			this.params = (Properties) props.clone();
	}

	public String getModule() {
		return module;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getKey() {
		return key;
	}

	public Properties getParams() {
		return params;
	}
}
