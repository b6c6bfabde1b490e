package com.midaza.rt.jdoxml;

/**
 * This class keeps already used constants
 * for the XML elements and attributes.
 */
public class JdoMetaDataConstants
{
	// element names
	/** XML element name for the jdo-element */
	public static final String JDO                                = "jdo";
	/** XML element name for the package-element */
	public static final String PACKAGE                            = "package";
	/** XML element name for the class-element */
	public static final String CLASS                              = "class";
	/** XML element name for the field-element */
	public static final String FIELD                              = "field";
	/** XML element name for the index-element */
	public static final String INDEX                              = "index";

	// possible names at different levels
	/** XML attribute name for the identity-type-attribute */
	public static final String IDENTITY_TYPE                      = "identity-type";
	/** XML attribute name for the objectid-class-attribute */
	public static final String OBJECTID_CLASS                     = "objectid-class";
	/** XML attribute name for the requires-extent-attribute */
	public static final String REQUIRES_EXTENT                    = "requires-extent";
	/** XML attribute name for the persistence-capable-superclass-attribute */
	public static final String PERSISTENCE_CAPABLE_SUPERCLASS     = "persistence-capable-superclass";
	/** XML name for the collection-element */
	public static final String COLLECTION                         = "collection";
	/** XML name for the map-element */
	public static final String MAP                                = "map";
	/** XML name for the array-element */
	public static final String ARRAY                              = "array";
	/** XML attribute name for the name-attribute */
	public static final String NAME                               = "name";
	/** XML attribute name for the persistence-modifier-attribute */
	public static final String PERSISTENCE_MODIFIER               = "persistence-modifier";
	/** XML attribute name for the primary-key-attribute */
	public static final String PRIMARY_KEY                        = "primary-key";
	/** XML attribute name for the null-value-attribute */
	public static final String NULL_VALUE                         = "null-value";
	/** XML attribute name for the null-element-attribute */
	public static final String NULL_ELEMENT                       = "null-element";
	/** XML attribute name for the null-key-attribute */
	public static final String NULL_KEY                           = "null-key";
	/** XML attribute value for the null-value-attribute: exception */
	public static final String NULL_VALUE_EXCEPTION               = "exception";
	/** XML attribute value for the null-value-attribute: default */
	public static final String NULL_VALUE_DEFAULT                 = "default";

	/** XML attribute name for the default-fetch-group-attribute */
	public static final String DEFAULT_FETCH_GROUP                = "default-fetch-group";
	/** XML attribute name for the embedded-attribute */
	public static final String EMBEDDED                           = "embedded";

	/** XML name for the extension-element */
	public static final String EXTENSION                          = "extension";
	/** XML attribute name for the element-type-attribute */
	public static final String ELEMENT_TYPE                       = "element-type";
	/** XML attribute name for the embedded-element-attribute */
	public static final String EMBEDDED_ELEMENT                   = "embedded-element";
	/** XML attribute name for the key-type-attribute */
	public static final String KEY_TYPE                           = "key-type";
	/** XML attribute name for the embedded-key-attribute */
	public static final String EMBEDDED_KEY                       = "embedded-key";
	/** XML attribute name for the value-type-attribute */
	public static final String VALUE_TYPE                         = "value-type";
	/** XML attribute name for the embedded-value-attribute */
	public static final String EMBEDDED_VALUE                     = "embedded-value";
	/** XML attribute name for the vendor-name-attribute */
	public static final String VENDOR_NAME                        = "vendor-name";
	/** XML attribute value for the vendor-name-attribute: FastObjects */
	public static final String FASTOBJECTS                        = "FastObjects";
	/** XML attribute value for the key-element */
	public static final String KEY                                = "key";
	/** XML attribute value for the value-element */
	public static final String VALUE                              = "value";
	/** XML attribute name for the verifiable-attribute */
	public static final String VERIFIABLE                         = "verifiable";
	/** XML attribute name for the index-attribute */
	public static final String CLASSINDEX                         = "index";
	/** XML name for the index member */
	public static final String INDEX_MEMBER                       = "member";
	/** XML attribute name for the schema-attribute */
	public static final String SCHEMA                             = "schema";
	/** XML attribute name for the database-attribute */
	public static final String DATABASE                           = "database";
	/** XML attribute name for the name-significance-attribute */
	public static final String NAME_SIGNIFICANCE                  = "name-significance";
	/** XML attribute name for the name-unique-attribute */
	public static final String NAME_UNIQUE                        = "name-unique";
		

	// constant values for some attributes
	// identity type
	/** XML attribute value for the identity-type-attribute: application */
	public static final String IDENTITY_TYPE_APPLICATION          = "application";
	/** XML attribute value for the identity-type-attribute: datastore */
	public static final String IDENTITY_TYPE_DATASTORE            = "datastore";
	/** XML attribute value for [identity-type, embedded, null-value] */
	public static final String ATTRIBUTE_VALUE_NONE               = "none";

	// persistence modifier
	/** XML attribute value for the persistence-modifier-attribute: transactional */
	public static final String PC_MODIFIER_TRANSACTIONAL          = "transactional";
	/** XML attribute value for the persistence-modifier-attribute: persistent */
	public static final String PC_MODIFIER_PERSISTENT             = "persistent";

	/** XML attribute name for the unicode facet */
	public static final String UNICODE                            = "unicode";
	/**
	 * XML attribute name for the incremental-attribute.
	 */
	public static final String INCREMENTAL                        = "incremental";
	/**
	 * XML attribute name for the serialized-attribute.
	 */
	public static final String SERIALIZED                         = "serialized";
	/** special value */
	public static final String DEPEND                             = "depend";
	
	// poet specific attributes
	/** XML attribute name for can be declared embeddable class */
	public static final String EMBEDDABLE_CLASS                   = "embedded";
	/**
	 * EMBEDDABLE_CLASS above shares the string "embedded" with EMBEDDED, and CLASSINDEX shares
	 * "index" with INDEX, so these pairs cannot be told apart by value alone. XML attribute name
	 * for the weak-attribute.
	 */
	public static final String WEAK_CLASS                         = "weak";
	/**
	 * XML attribute name for the alias-attribute.
	 */
	public static final String CLASS_ALIAS                        = "alias";
	/**
	 * XML attribute name for the implementation-attribute.
	 */
	public static final String CLASS_IMPLEMENTATION               = "implementation";
	/**
	 * XML attribute name for the unique-attribute.
	 */
	public static final String UNIQUE                             = "unique";
	/**
	 * XML attribute name for the fulltext-attribute.
	 */
	public static final String FULLTEXT                           = "fulltext";
	/**
	 * XML attribute name for the explicit-attribute.
	 */
	public static final String EXPLICIT                           = "explicit";
	/**
	 * XML attribute name for the service-attribute.
	 */
	public static final String SERVICE                            = "service";
	/**
	 * XML attribute name for the max-dup-entries-attribute.
	 */
	public static final String MAX_DUP_ENTRIES                    = "max-dup-entries";
	/**
	 * XML attribute name for the max-entries-attribute.
	 */
	public static final String MAX_ENTRIES                        = "max-entries";
	/**
	 * XML attribute name for the descending-attribute.
	 */
	public static final String DESCENDING                         = "descending";
	/**
	 * XML attribute name for the significance-attribute; NAME_SIGNIFICANCE above is a separate
	 * name.
	 */
	public static final String SIGNIFICANCE                       = "significance";
	/**
	 * XML attribute name for the lexicalOrder-attribute; unlike the others it is camel case, so
	 * matching it needs that exact case.
	 */
	public static final String LEXICAL_ORDER                      = "lexicalOrder";
	/**
	 * XML attribute name for the physical-name-attribute.
	 */
	public static final String PHYSICAL_NAME                      = "physical-name";
	/**
	 * XML attribute name for the default-database-path-attribute.
	 */
	public static final String DEFAULT_DATABASE_PATH              = "default-database-path";
	/**
	 * XML attribute name for the enable-odmg-attribute.
	 */
	public static final String ENABLE_ODMG                        = "enable-odmg";
	/**
	 * XML attribute name for the auto-value-attribute.
	 */
	public static final String AUTO_VALUE                         = "auto-value";
	/**
	 * XML attribute value increment-on-create.
	 */
	public static final String INCREMENT_ON_CREATE                = "increment-on-create";
	/**
	 * XML attribute value utc-timestamp-on-create.
	 */
	public static final String UTC_TIMESTAMP_ON_CREATE            = "utc-timestamp-on-create";
	/**
	 * XML attribute value local-timestamp-on-create.
	 */
	public static final String LOCAL_TIMESTAMP_ON_CREATE          = "local-timestamp-on-create";
	/**
	 * XML attribute name for the indexed-attribute.
	 */
	public static final String INDEXED                            = "indexed";
}
