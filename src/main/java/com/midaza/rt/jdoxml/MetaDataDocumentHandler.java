/*
 * Reads XML persistence descriptors through SAX callbacks and records what they declare in a
 * GlobalMetaData graph of packages, classes, fields, indexes, schemas and databases. startElement
 * looks at the id on top of a small stack of open elements to decide which child names are
 * allowed. It pushes the new element's id and hands the attributes to a start handler; endElement
 * pops the id and checks the closing name. Vendor extension elements carry key/value pairs, and
 * the keys schema, database, index and member replace the top id, so extensions nested inside them
 * reach their own handlers. The current package, class, field, index and member records live in
 * fields between callbacks, so each handler relies on its enclosing element having set them first.
 */
package com.midaza.rt.jdoxml;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.PackageMetaData;
import com.midaza.rt.xml.sax.DocumentHandlerAdapter;
import com.midaza.rt.xml.sax.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Keeps state between callbacks (the stack, the skip flag and the current records), so one
 * instance serves one parse; read creates a fresh one for each document.
 */
public class MetaDataDocumentHandler extends DocumentHandlerAdapter
{
  /**
   * Size of nestedElementId. Slot 0 holds OUTSIDE_ID, so at most nine elements can be open at
   * once, and nested extension elements count toward that.
   */
  private static final int MAX_NESTING_DEPTH = 10;
  /**
   * Set by setDocumentLocator; getParseException attaches it to every SAXParseException so that
   * errors carry the document position. read sets it to the Parser and clears it afterwards.
   */
  private Locator currentLocator;

  public void setDocumentLocator (Locator l)
  {
    currentLocator = l;
  }
  /*  JDO XML Descriptor */
  private static final int OUTSIDE_ID   = 0;

  /**
   * Ids 0 to 8 follow the element hierarchy and double as indices into ID_TO_NAME, so adding an id
   * means changing the table as well.
   */
  private static final int JDO_ID       = OUTSIDE_ID   + 1;

  private static final int PACKAGE_ID   = JDO_ID       + 1;
  private static final int CLASS_ID     = PACKAGE_ID   + 1;
  private static final int FIELD_ID     = CLASS_ID     + 1;

  private static final int COLLECTION_ID= FIELD_ID     + 1;
  private static final int MAP_ID       = COLLECTION_ID+ 1;
  private static final int ARRAY_ID     = MAP_ID       + 1;

  private static final int EXTENSION_ID = ARRAY_ID     + 1;

  /*  FastObjects Extension XML Descriptor */

  private static final int INDEX_ID =                                       10;
  /**
   * These ids are never pushed for an element of their own name. They replace the top of the stack
   * inside an extension element, through exchangeElementId or through the pop and push in
   * startIndexExtension.
   */
  private static final int INDEX_MEMBER_ID =                                11;
  private static final int SCHEMA_ID =                                      12;
  private static final int DATABASE_ID =                                    13;
  /**
   * Maps each id to a name for error messages and for the closing-tag check in endElement, so each
   * position must equal its id; for example ID_TO_NAME[10] is "index". The names for ids 10 to 13
   * are extension keys, not XML tags.
   */
  private static final String [] ID_TO_NAME =
    { "--OUTSIDE--",
      "jdo",
      "package",
      "class",
      "field",
      "collection",
      "map",
      "array",
      "extension",
      "extension",
      "index",
      "member",
      "schema",
      "database"};


  /**
   * skip is set to true if class is loaded already
   */
  private boolean skip = false;

  /**
   * Target of every metadata lookup. It must be set through setGlobalData before parsing, because
   * the first package or global extension dereferences it.
   */
  private GlobalMetaData myGlobalMetaData;
  /**
   * Current records, each set when its element or extension starts and never cleared, so a nested
   * handler sees the record of its enclosing element; for example, startClass reads
   * currentPackageMetaData to build the full class name.
   */
  private PackageMetaData currentPackageMetaData;
  private ClassMetaData currentClassMetaData;
  private FieldMetaData currentFieldMetaData;
  private IndexMetaData currentIndexMetaData;
  private IndexMemberMetaData currentIndexMemberMetaData;
  private DbOrSchemaMetaData currentSchemaMetaData;
  private DbOrSchemaMetaData currentDatabaseMetaData;

  /**
   * Stack of open element ids. nestingLevel indexes the top, and 0 means only OUTSIDE_ID is
   * present.
   */
  private int [] nestedElementId;
  private int nestingLevel;
  /**
   * Descriptor path that startClass checks class names against; null turns the check off.
   */
  private String mySourceName;

  public MetaDataDocumentHandler () {
    this (null);
  }

  /**
   * Starts at level 0 with OUTSIDE_ID, so the first startElement must see a jdo element.
   */
  public MetaDataDocumentHandler (String sourceName) {
    mySourceName = sourceName;

    this.nestedElementId = new int [MAX_NESTING_DEPTH];
    nestingLevel = 0;
    this.nestedElementId[nestingLevel] = OUTSIDE_ID;
  }

   /**
    * Returns whatever setGlobalData stored; the handler itself never creates a GlobalMetaData.
    */
   public GlobalMetaData getGlobalData () {
     return myGlobalMetaData;
   }
  public void setGlobalData (GlobalMetaData globalData) {
    this.myGlobalMetaData = globalData;
  }

  /**
   * Name of the element on top of the stack, used in error messages and in endElement's match.
   */
  private String getCurrentElement () {
    return ID_TO_NAME[ peekElementId () ];
  }

  /**
   * Pre-increments before storing, so slot 0 always keeps OUTSIDE_ID.
   */
  private void pushElementId(int index) {
    this.nestedElementId [ ++this.nestingLevel ] = index;
  }

  /**
   * Replaces the top id without changing depth. Used when an extension's key turns that extension
   * into a schema, database or index scope, so the later pop in endElement still balances.
   */
  private void exchangeElementId(int index) {
    this.nestedElementId [ this.nestingLevel ] = index;
  }

  private int peekElementId() {
    return this.nestedElementId[ this.nestingLevel ];
  }

  /**
   * Post-decrement: returns the id being left, then lowers the level.
   */
  private int popElementId() {
    return this.nestedElementId[ this.nestingLevel-- ];
  }

  /**
   * throws a parse exception for an element nested in the wrong element
   */
  private void wrongElement(String name) throws SAXException {
    throw getParseException("Element '" + name + "' nested in element '" + getCurrentElement() + "'.");
  }

  /**
   * Each branch pushes before calling its handler, so the handler, and any exchangeElementId it
   * performs, acts on the new element's slot. Example: jdo, package and class are at levels 1 to
   * 3, so a <field name="x"> inside the class pushes FIELD_ID at level 4, and startField then gets
   * or creates field x on the current class.
   */
  public final void startElement(String name, AttributeList atts) throws SAXException
  {
    int id = peekElementId();
    switch (id) {
    case OUTSIDE_ID: // OUTSIDE_ID
      if (name.equals( "jdo" )) {
        pushElementId( JDO_ID );
        startJdo(atts);
      } else
        throw getParseException("Expected element 'jdo', found '" + name + "'.");
    break;
    // Directly under jdo only package and extension elements are allowed; any other name fails
    // through wrongElement.
    case JDO_ID: // JDO_ID
      if (name.equals( "package")) {
        pushElementId( PACKAGE_ID );
        startPackage( atts, getNameValue( atts ) );
      } else if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
        // When parseExtension returns null for another vendor, EXTENSION_ID stays on top, so
        // anything nested inside is pushed and ignored.
        startGlobalExtension( parseExtension(atts) );
      }
      else
        wrongElement (name);
    break;
    case PACKAGE_ID: // PACKAGE_ID
      if (name.equals( "class")) {
        pushElementId( CLASS_ID );
        startClass( atts, getNameValue(atts) );
      } else if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
        startPackageExtension( parseExtension(atts) );
      } else
        wrongElement (name);
    break;
    case CLASS_ID: // CLASS_ID
      if (name.equals( "field")) {
        pushElementId( FIELD_ID );
        startField( atts, getNameValue(atts) );
      } else if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
        startClassExtension( parseExtension( atts ) );
      } else
        wrongElement(name);
    break;
    case FIELD_ID: // FIELD_ID
      // A field may hold collection, map, array and extension children, each configuring the
      // current field record.
      if (name.equals( "collection")) {
        pushElementId( COLLECTION_ID );
        startCollection( atts );
      } else if (name.equals("map")) {
        pushElementId( MAP_ID );
        startMap( atts );
      } else if (name.equals("array")) {
        pushElementId( ARRAY_ID );
        startArray( atts );
      } else if (name.equals( "extension" )) {
        pushElementId( EXTENSION_ID );
        startFieldExtension( parseExtension( atts) );
      } else
        wrongElement(name);
    break;
    case COLLECTION_ID: // COLLECTION_ID
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startCollectionExtension( parseExtension( atts ) );
      } else
        wrongElement( name);
    break;
    case MAP_ID: // MAP_ID
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startMapExtension( parseExtension( atts ) );
      } else
        wrongElement( name);
    break;
    case ARRAY_ID: // ARRAY_ID
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startArrayExtension( parseExtension( atts ) );
      } else
        wrongElement( name);

    break;
    // Extensions nested under a plain extension are pushed only to keep the stack balanced; no
    // handler reads them. This covers other vendors' extensions and extensions of skipped classes.
    case EXTENSION_ID: // EXTENSION_ID
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      } else
        wrongElement( name );
    break;

    // Reached when an extension element had the key index. Nested extensions configure that index,
    // or with the key member open an index member.
    case INDEX_ID:                              // INDEX_ID
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startIndexExtension( parseExtension( atts ) );
      } else
        wrongElement( name );
    break;
    case INDEX_MEMBER_ID:                     // INDEX_MEMBER_ID:
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startIndexMemberExtension( parseExtension( atts ) );
      } else
        wrongElement( name );
    break;

    // Reached after a global extension with the key schema; nested extensions set properties of
    // currentSchemaMetaData.
    case SCHEMA_ID:                         // SCHEMA_ID:
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startSchemaExtension( parseExtension(atts));
      } else
        wrongElement( name );
    break;
    case DATABASE_ID:                       // DATABASE_ID
      if (name.equals( "extension")) {
        pushElementId( EXTENSION_ID );
      startDatabaseExtension( parseExtension (atts) );
      } else
        wrongElement( name );
    break;
    // Every id pushed or exchanged elsewhere in this class has a case above, so this branch
    // reports an internal error rather than a parse error.
    default:
      throw myGlobalMetaData.bindingSupport().internal ("Parser found unrecognized token: " + id, null).Throw();
    }
  }


  /**
   * Returns key and value of a FastObjects extension, null for other vendors
   */
  private KeyValue parseExtension (AttributeList atts) {
    // Scans all attributes in any order. key and value stay null when absent, so a matching
    // extension without a key reaches a handler's else branch and is reported as unrecognized with
    // key null. Example: key="unicode" value="true" with the matching vendor-name gives the pair
    // ("unicode", "true"); the same attributes with another vendor name give null.
    int i;
    boolean ok = false;
    String key = null;
    String value = null;
    for (i = 0; i < atts.getLength(); i++) {
      if ("vendor-name".equals( atts.getName( i ) ) && "FastObjects".equals (atts.getValue( i )))
        ok = true;
      else if ("key".equals( atts.getName( i ) ))
        key = atts.getValue( i );
      else if ("value".equals( atts.getName( i ) ))
        value = atts.getValue( i );
    }
    return ok ? new KeyValue( key, value ) : null; // skip the others
  }

  /**
   * Prints without a trailing newline.
   */
  private void dump( AttributeList list) {
    System.out.print( attListToString( list) );
  }

  /**
   * Writes each attribute as name="value" followed by a space, e.g. name="Foo" key="k" with a
   * trailing space; an empty list gives an empty string.
   */
  static String attListToString(AttributeList atts) {
    StringBuffer sb = new StringBuffer();
    int i;

    for (i = 0; i < atts.getLength(); i++)
      sb.append (atts.getName(i) + "=\"" + atts.getValue(i) + "\" ");

    return sb.toString ();
  }

  /**
   * JDO ==> PACKAGE_ID+
   * PACKAGE_ID ==> CLASS_ID+
   * CLASS_ID ==> FIELD_ID+
   * FIELD_ID ==> COLLECTION_ID*, MAP_ID*, ARRAY_ID*
   */
  protected void startJdo (AttributeList attrs) {
  }

  /**
   * Because the record is got or created, several package elements with the same name add to one
   * record. Only the name attribute is accepted; any other attribute fails.
   */
  protected void startPackage(AttributeList attrs,
                               String name) throws SAXException{
    currentPackageMetaData = myGlobalMetaData.getOrCreatePackageMetaData (name);

    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      String attrName = attrs.getName(i);
      if ("name".equals(attrName))
        continue;
      else
        unknownAttribute("package", attrName, attrs.getValue(i));
    }
  }

  /**
   * Always throws. Every start handler sends attributes it does not recognise here.
   */
  protected void unknownAttribute (String element, String attName, String attValue)
  throws SAXException {
    throw getParseException("Element '" + element + "' has unexpected attribute '" +
                                      attName + "' with value '" + attValue + "'.");

  }

  /**
   * Returns the first name attribute. A missing name fails the element, so package, class and
   * field records always have a name.
   */
  private String getNameValue (AttributeList attrs)
  throws SAXParseException {
    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      if ("name".equals( attrs.getName(i) ))
        return attrs.getValue(i);
    }
    throw getParseException("Missing name attribute.");
  }

  /**
   * Returned rather than thrown, so callers write throw getParseException(...) and the compiler
   * sees the branch end.
   */
  private SAXParseException getParseException (String msg) {
    return new SAXParseException (msg, currentLocator);
  }

  /**
   * An empty package name gives the bare class name: ("com.x", "Foo") gives com.x.Foo, and ("",
   * "Foo") gives Foo.
   */
  private static String getFullClassName (String packageName, String className) {
    return packageName.length() == 0 ? className : packageName + '.' + className;
  }

  /**
   * Verify that the class name matches the name of the descriptor file.
   * A package descriptor ("package.jdo" or ".../package.jdo") may describe
   * classes whose package name starts with the descriptor's package; package
   * descriptors in META-INF or WEB-INF may describe any class. Any other file
   * must lie in the directory of the class's package.
   */
  private void checkFileName (String className, String fileName)
  throws SAXException {
    // The name must contain a '.', because the extension is cut at the last dot. A leading slash
    // is dropped first, so /com/x/Foo.jdo and com/x/Foo.jdo both give com.x.Foo.
    String path = fileName;
    if (path.startsWith ("/"))
      path = path.substring (1, path.length ());

    /* Remove ".jdo" extention */
    String fileClassName = path.substring (0, path.lastIndexOf ('.')).replace ('/', '.');
    // An exact match, e.g. class com.x.Foo in com/x/Foo.jdo, needs no further checks.
    if (!className.equals (fileClassName)) {
      String packageName = null, filePackageName = null;
      boolean isPackageDescriptor;

      // A class name without a dot is in the empty default package.
      int dotPos = className.lastIndexOf ('.');

      if (dotPos >= 0)
        packageName = className.substring (0, dotPos);
      else
        packageName = "";

      // com/x/package.jdo becomes com.x.package, so filePackageName is com.x.
      if (fileClassName.endsWith (".package")) {
        isPackageDescriptor = true;
        filePackageName = fileClassName.substring (0, fileClassName.length () - ".package".length ());
      }
      else if (fileClassName.equals ("package")) {
        isPackageDescriptor = true;
        filePackageName = "";
      }
      else {
        // For any other file the whole path must name the class's package. For example, com/x.jdo
        // may describe com.x.Foo, but com/x/Other.jdo may not.
        isPackageDescriptor = false;
        filePackageName = fileClassName;
      }

      // && binds tighter than ||, so this reads: (package descriptor, and prefix mismatch, and not
      // META-INF or WEB-INF) or (plain file, and package differs). Example: META-INF/package.jdo
      // gives filePackageName META-INF and accepts any class, while com/x/package.jdo rejects a
      // class in package org.y.
      boolean nameError = (isPackageDescriptor && !packageName.startsWith (filePackageName) && !filePackageName.equals ("META-INF") && !filePackageName.equals ("WEB-INF") ||
                             !isPackageDescriptor && !packageName.equals (filePackageName));

      if (nameError) {
        String packageFileName = packageName.replace ('.', File.separatorChar) + ".jdo";
        String fileDescriptor = className.replace ('.', File.separatorChar) + ".jdo";


        // The message quotes the file name as given, before the leading slash was stripped.
        throw getParseException("Description for class " + className + " in wrong file '" + fileName + "'.");
      }
    }
  }
  /**
   * The file check runs before the loaded test, so a class in the wrong file fails even when it
   * was already loaded.
   */
  protected void startClass(AttributeList attrs,
                             String name) throws SAXException {

    // Needs an enclosing package element, since currentPackageMetaData supplies the prefix.
    String className = getFullClassName (currentPackageMetaData.getName (), name);

    if (mySourceName != null)
      checkFileName (className, mySourceName);

    currentClassMetaData = myGlobalMetaData.getOrCreateClassMetaData (className);

    // The first descriptor to declare a class marks its record loaded. A later declaration of the
    // same class sets skip, so its attributes, fields and most extensions are ignored. skip keeps
    // its value until the next class starts.
    if (currentClassMetaData.isLoaded ()) {
      skip = true;
    }
    else {
      skip = false;
      currentClassMetaData.setLoaded ();
    }

    // Returning here means the attributes of a skipped class are not validated at all.
    if (skip) // class already loaded
      return;

    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      String attrName = attrs.getName(i);
      if ("name".equals(attrName))
        continue;
      else if ("identity-type".equals(attrName))
        classIdentityType(attrs.getValue(i));
      else if ("objectid-class".equals(attrName))
        classObjectidClass(attrs.getValue(i));
      else if ("requires-extent".equals(attrName))
        classRequiresExtent(toBoolean(attrs.getValue(i)));
      else if ("persistence-capable-superclass".equals(attrName))
        classPcSuperClass(attrs.getValue(i));
      else
        unknownAttribute("class", attrName, attrs.getValue(i));
    }
  }

  /**
   * Only datastore identity is accepted, and it records nothing. application raises the binding's
   * unsupported error; any other value raises a parse error.
   */
  protected void classIdentityType(String val) throws SAXParseException {
    if (skip)
      return;
    if (val.equals( "application"))
      throw myGlobalMetaData.bindingSupport().unsupported("unsupported identity type value: application").Throw();
    else if (val.equals( "datastore"))
      return;
    else
      throw getParseException("unrecognized classIdentityType: " + val);
  }

  protected void classObjectidClass (String val) {
    if (skip)
      return;

  }
  /**
   * Each setter is paired with its IsDefault(false) call, which marks the value as given in the
   * descriptor; the same pattern runs through the handlers below.
   */
  protected void classRequiresExtent(boolean val) {
    if (skip)
      return;

    currentClassMetaData.setHasExtent (val);
    currentClassMetaData.setHasExtentIsDefault (false);
  }
  protected void classIsVerifiable(boolean val) {
    if (skip)
      return;
    currentClassMetaData.setVerifiable (val);
    currentClassMetaData.setVerifiableIsDefault (false);
  }

  protected void classPcSuperClass(String attrValue) {
    if (skip)
      return;
    // The superclass record is got or created by name, so it exists even when the superclass has
    // no class element yet.
    ClassMetaData pcClassMetaData = myGlobalMetaData.getOrCreateClassMetaData (attrValue);
  	currentClassMetaData.setUserSpecBaseClass (pcClassMetaData);
    currentClassMetaData.setUserSpecBaseClassIsDefault (false);
  }

  /**
   * Shared by the index class extension and the indexed field attribute. It sets
   * currentIndexMetaData, which startIndexMember and startIndexExtension then use. addUsedIndex
   * returning false means the class already has an index of that name.
   */
  protected void startIndex (String name)
  throws SAXParseException {
    if (skip)
      return;

    currentIndexMetaData = new IndexMetaData (name);
    currentIndexMetaData.setClassName (currentClassMetaData.getName());
    if (!currentClassMetaData.addUsedIndex (currentIndexMetaData))
      throw getParseException ("Duplicate index definition '" + name + "' for class '" + currentClassMetaData.getName ());
    currentIndexMetaData.addClassMetaData (currentClassMetaData);
  }
  /**
   * The duplicate test runs before the count, so the count below excludes the new schema.
   */
  protected void startSchema (String name)
  throws SAXParseException {

    if (myGlobalMetaData.getSchemaMetaData (name) != null)
      throw getParseException ("Duplicate schema definition '" + name);

    // The first schema becomes the default, and every later one clears it. Example: schema A gives
    // default A; schema B then sets the default to null, and so does any further schema.
    if (myGlobalMetaData.getAllSchemaMetaData().size() == 0) {
      myGlobalMetaData.setDefaultSchemaName (name);
    }
    else
      myGlobalMetaData.setDefaultSchemaName (null);

    currentSchemaMetaData = myGlobalMetaData.getOrCreateSchemaMetaData (name);
  }

  /**
   * A database name may appear only once across all parsed descriptors that share this
   * GlobalMetaData.
   */
  protected void startDatabase (String name)
  throws SAXParseException {

    if (myGlobalMetaData.getDatabaseMetaData (name) != null)
      throw getParseException ("Duplicate database definition '" + name);

    currentDatabaseMetaData = myGlobalMetaData.getOrCreateDatabaseMetaData (name);
  }


  /**
   * Under skip, currentFieldMetaData keeps its old value, but the attribute loop still runs.
   * Unknown attributes still fail, and so do bad true/false values, because toBoolean runs before
   * the handler's skip check.
   */
  protected void startField(AttributeList attrs,
                             String name) throws SAXException{
    if (!skip)
      currentFieldMetaData = currentClassMetaData.getOrCreateFieldMetaData (name);

    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      String attrName = attrs.getName(i);
      String attrValue = attrs.getValue(i);
      if ("name".equals(attrName))
        continue;
      else if ("persistence-modifier".equals(attrName))
        fieldPersistenceModifier(attrValue);
      else if ("primary-key".equals(attrName))
        fieldPrimaryKey(toBoolean(attrValue));
      else if ("null-value".equals(attrName))
        fieldNullValue(attrValue);
      else if ("default-fetch-group".equals(attrName))
        fieldDefaultFetchGroup(toBoolean(attrValue));
      else if ("embedded".equals(attrName))
        fieldEmbedded(toBoolean(attrValue));
      else if ("indexed".equals(attrName))
        fieldIndexed(attrValue);
      else
        unknownAttribute("field", attrName, attrValue);
    }
  }

	protected void fieldPersistenceModifier (String val) throws SAXException {
    if (skip)
      return;

    if ("persistent".equals( val )) {
      // persistent maps to 1, transactional to 2 and none to 0; any other value is a parse error.
      currentFieldMetaData.setPersistenceModifier (1);
      currentFieldMetaData.setPersistenceModifierIsDefault (false);
    }
    else if ("transactional".equals( val ))  {
      currentFieldMetaData.setPersistenceModifier (2);
      currentFieldMetaData.setPersistenceModifierIsDefault (false);
    }
    else if ("none".equals( val ))  {
      currentFieldMetaData.setPersistenceModifier (0);
      currentFieldMetaData.setPersistenceModifierIsDefault (false);
    }
    else
      throw getParseException("unrecognized attribute value '" + val + "' for persistence-modifier");
  }


  /**
   * Only false is accepted; true raises the binding's unsupported error.
   */
  protected void fieldPrimaryKey (boolean val) {
    if (skip)
      return;
    if (val)
    	throw myGlobalMetaData.bindingSupport().unsupported("primary key").Throw();
  }

  /**
   * Maps exception to 2, default to 1 and none to 0. Shared by the null-value attribute and the
   * collection and map null extensions.
   */
  private int nullValue (String v) throws SAXParseException {
    if ("exception".equals( v ))
      return 2;
    if ("default".equals( v ))
      return 1;
    if ("none".equals( v ))
      return 0;
    throw getParseException( "unrecognized attribute value '" + v + "' for persistence-modifier");
  }
  protected void fieldNullValue (String a) throws SAXException {
    if (skip)
      return;
    currentFieldMetaData.setNullValue (nullValue(a));
    currentFieldMetaData.setNullValueIsDefault (false);
  }
  protected void fieldDefaultFetchGroup (boolean val) {
    // Only false is accepted; true raises the binding's unsupported error.
    if (skip)
      return;
    if (val)
    	throw myGlobalMetaData.bindingSupport().unsupported("default fetch group").Throw();
  }
  protected void fieldEmbedded(boolean val) {
    if (skip)
      return;
    currentFieldMetaData.setEmbedded(val);
    currentFieldMetaData.setEmbeddedIsDefault (false);
  }
  /**
   * Attributes are handled inside startField, after currentFieldMetaData was set for this field.
   */
  protected void fieldIndexed (String val) throws SAXException {
    if (skip)
      return;

    // Only the exact string false means no index; every other value creates the index before the
    // value is checked.
    if (Boolean.FALSE.toString().equals( val ))
      return;

    // The index name is the class short name, then the field name, then "index": class Person with
    // field age gives Personageindex, with that field as its only member. Afterwards
    // currentIndexMetaData and currentIndexMemberMetaData point at this index.
    startIndex (currentClassMetaData.getShortName () + currentFieldMetaData.getName () + "index" );
    startIndexMember (currentFieldMetaData.getName());

    // unique marks the index unique and true keeps the default. Any other value raises
    // unsupported, after the index was already added to the class.
    if ("unique".equals (val)) {
      currentIndexMetaData.setUnique (true);
      currentIndexMetaData.setUniqueIsDefault (false);
    }
    else if (Boolean.TRUE.toString().equals( val ))
      return;
    else
    	throw myGlobalMetaData.bindingSupport().unsupported("index type " + val).Throw();



  }
  /**
   * Sets item type and item embedding on the current field; any other attribute fails.
   */
  protected void startCollection (AttributeList attrs) throws SAXException {
    if (skip)
      return;
    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      String attrName = attrs.getName(i);
      String attrValue = attrs.getValue(i);
      if ("element-type".equals(attrName))
        collectionElementType(attrValue);
      else if ("embedded-element".equals(attrName))
        collectionEmbeddedElement(toBoolean(attrValue));
      else
        unknownAttribute("collection", attrName, attrValue);
    }
  }
  private void collectionElementType (String val) {
    if (skip)
      return;
    // The item type is resolved by name through getOrCreateTypeMetaData, so any type name is
    // accepted here.
    currentFieldMetaData.setItemType (myGlobalMetaData.getOrCreateTypeMetaData (val));
    currentFieldMetaData.setItemTypeIsDefault (false);
	}
  private void collectionEmbeddedElement(boolean val) {
      if (skip)
        return;
    currentFieldMetaData.setItemsEmbedded (val);
    currentFieldMetaData.setItemsEmbeddedIsDefault (false);
  }


  /**
   * Sets key and value types and their embedding on the current field; any other attribute fails.
   */
  protected void startMap (AttributeList attrs) throws SAXException {
    if (skip)
      return;
    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      String attrName = attrs.getName(i);
      String attrValue = attrs.getValue(i);
      if ("key-type".equals(attrName))
        mapKeyType (attrValue);
      else if ("embedded-key".equals(attrName))
        mapEmbeddedKey (toBoolean(attrValue));
      else if ("value-type".equals(attrName))
        mapValueType (attrValue);
      else if ("embedded-value".equals(attrName))
        mapEmbeddedValue (toBoolean(attrValue));
      else
        unknownAttribute("map", attrName, attrValue);
    }
  }

  protected void mapKeyType (String keyType) {
    if (skip)
      return;
    currentFieldMetaData.setKeyType (myGlobalMetaData.getOrCreateTypeMetaData (keyType));
    currentFieldMetaData.setKeyTypeIsDefault (false);
  }
  protected void mapEmbeddedKey (boolean val) {
    if (skip)
      return;
    currentFieldMetaData.setKeysEmbedded (val);
    currentFieldMetaData.setKeysEmbeddedIsDefault (false);
  }
  protected void mapValueType (String valueType) {
    if (skip)
      return;
    currentFieldMetaData.setValueType (myGlobalMetaData.getOrCreateTypeMetaData (valueType));
    currentFieldMetaData.setValueTypeIsDefault (false);
  }
  protected void mapEmbeddedValue(boolean val) {
    if (skip)
      return;
    currentFieldMetaData.setValuesEmbedded (val);
    currentFieldMetaData.setValuesEmbeddedIsDefault (false);
  }

  /**
   * Arrays accept only embedded-element, which is written to the same item-embedded setting that
   * collections use.
   */
  protected void startArray (AttributeList attrs) throws SAXException {
    if (skip)
      return;
    int i;
    for (i = 0; i < attrs.getLength(); i++) {
      String attrName = attrs.getName(i);
      String attrValue = attrs.getValue(i);
      if ("embedded-element".equals(attrName)) {
        currentFieldMetaData.setItemsEmbedded (toBoolean(attrValue));
        currentFieldMetaData.setItemsEmbeddedIsDefault (false);
      }
      else
        unknownAttribute("array", attrName, attrValue);
    }
  }

  /**
   ************** Helper Routines for Conversion ********************
   */
  /**
   * boolean helper conversion. Handles "false" and "true"
   */
  private boolean toBoolean (String val)
  throws SAXParseException {
    // The match is exact and case-sensitive: True, yes or 1 fail, and null fails too, because
    // equals(null) is false.
    if (Boolean.FALSE.toString().equals( val ))
      return false;
    if (Boolean.TRUE.toString().equals( val ))
      return true;
    throw getParseException("expected 'true' or 'false'");
  }

  /**
   * short helper conversion. throws exception on range error
   */
  private short toShort (String val, short min, short max)
  throws SAXParseException {
    // Parse errors and range errors both become SAXParseExceptions. Example with bounds 0 to
    // Short.MAX_VALUE: 40000 already fails in parseShort with the could-not-parse message, not the
    // at-most message.
    short result;
    try {
      result = Short.parseShort (val);
    }
    catch (NumberFormatException e) {
      throw getParseException("Could not parse nummerical value " + val + ": " + e.toString ());
    }
    if (result < min)
      throw getParseException("Value " + val + " must be at least " + min+ ".");
    if (result > max)
      throw getParseException("Value " + val + " must be at most " + max + ".");
    return result;
  }

  /**
   * int helper conversion. throws exception on range error
   */
  private int toInt (String val, int min, int max)
  throws SAXParseException {
    // Example with bounds 16 to 1024: 8 fails with must be at least 16, and 2048 fails with must
    // be at most 1024.
    int result;
    try {
      result = Integer.parseInt( val);
    }
    catch (NumberFormatException e) {
      throw getParseException("Could not parse nummerical value " + val + ": " + e.toString ());
    }
    if (result < min)
      throw getParseException("Value " + val + " must be at least " + min+ ".");
    if (result > max)
      throw getParseException("Value " + val + " must be at most " + max + ".");
    return result;
  }



  /**
   * Handles extensions directly under jdo. A null kv means another vendor, and nothing is
   * recorded. Unlike the class handlers, this runs regardless of skip.
   */
  protected void startGlobalExtension (KeyValue kv)
  throws SAXParseException {
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();

    if ("enable-odmg".equals( key )) {
      myGlobalMetaData.setEnableOdmg (toBoolean(value));
      myGlobalMetaData.setEnableOdmgIsDefault (false);
    }
    else if ("schema".equals( key )) {
      // Turns this extension's own stack slot into a schema scope, so extensions nested in it
      // reach startSchemaExtension.
      exchangeElementId (SCHEMA_ID);
      startSchema (value);
    }
    else if ("database".equals( key )) {
      exchangeElementId (DATABASE_ID);
      startDatabase (value);
    }
    else if ("default-database-path".equals( key )) {
      // Stored as a File built from the text; constructing a File does not touch the file system.
      myGlobalMetaData.setDefaultDatabasePath (new File (value));
      myGlobalMetaData.setDefaultDatabasePathIsDefault (false);
    }
    else if ("name-significance".equals( key )) {
      int i;
      try {
        // Any int is accepted; only text that is not a number fails.
        i = Integer.parseInt (value);
      }
      catch (NumberFormatException e) {
        throw getParseException("Invalid value '" + value +
                                          "' for " + "name-significance" + " found in " + mySourceName);
      }
      myGlobalMetaData.setNameSignificance (i);
      myGlobalMetaData.setNameSignificanceIsDefault (false);
    }
    else if ("name-unique".equals( key )) {
      // More lenient than toBoolean: TRUE or True mean true, and any other text, including null,
      // means false.
      boolean b = "true".equalsIgnoreCase (value);
      myGlobalMetaData.setNameUnique (b);
      myGlobalMetaData.setNameUniqueIsDefault (false);
    }
    else {
      throw getParseException("unrecognized FastObjects extension '" + key + "'.");
    }
  }

  protected void startPackageExtension (KeyValue kv)
  throws SAXParseException {
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();

    // Package extensions are not guarded by skip, so they apply even while the last class seen was
    // skipped.
    if ("unicode".equals( key )) {
      currentPackageMetaData.setUnicode( toBoolean( value ) );
      currentPackageMetaData.setUnicodeIsDefault (false);
    }
    else if ("requires-extent".equals( key ) ) {
      currentPackageMetaData.setHasExtent( toBoolean( value ) );
      currentPackageMetaData.setHasExtentIsDefault (false);
    }
    else if ("incremental".equals( key )) {
      currentPackageMetaData.setIncremental (toBoolean( value ));
      currentPackageMetaData.setIncrementalIsDefault (false);
    }
    else if ("schema".equals( key ))  {
      // The schema name is stored as text; nothing here checks that a schema of that name was
      // declared.
      currentPackageMetaData.setSchema (value);
      currentPackageMetaData.setSchemaIsDefault (false);
    }
    else {
      throw getParseException("unrecognized FastObjects package extension '" + key + "'.");
    }
  }

  /**
   * Sets FastObjects extension properties for class
   */
  protected void startClassExtension (KeyValue kv)
  throws SAXParseException {

    // The skip check comes first, so an index extension on a skipped class never switches the
    // stack to INDEX_ID, and its nested extensions are ignored.
    if (skip)
      return;

    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();
    if ("unicode".equals( key )) {
      currentClassMetaData.setUnicode (toBoolean(value));
      currentClassMetaData.setUnicodeIsDefault (false);
    }
    else if ("requires-extent".equals( key )) {
      currentClassMetaData.setHasExtent (toBoolean(value));
      currentClassMetaData.setHasExtentIsDefault (false);
    }
    else if ("embedded".equals( key )) {
      currentClassMetaData.setEmbedded (toBoolean (value));
      currentClassMetaData.setEmbeddedIsDefault (false);
    }
    else if ("weak".equals( key )) {
      currentClassMetaData.setWeak (toBoolean(value));
      currentClassMetaData.setWeakIsDefault (false);
    }
    else if ("incremental".equals( key )) {
      currentClassMetaData.setIncremental (toBoolean(value));
      currentClassMetaData.setIncrementalIsDefault (false);
    }
    else if ("alias".equals( key )) {
      currentClassMetaData.setAlias (value);
      currentClassMetaData.setAliasIsDefault (false);
    }
    else if ("verifiable".equals( key )) {
      currentClassMetaData.setVerifiable (toBoolean (value));
      currentClassMetaData.setVerifiableIsDefault (false);
    }
    else if ("implementation".equals( key )) {
      // implementation names another class, whose record is got or created and registered on the
      // current class.
      ClassMetaData implementationClassMetaData = myGlobalMetaData.getOrCreateClassMetaData (value);
      currentClassMetaData.setRegisteredClassMetaData (implementationClassMetaData);
      currentClassMetaData.setRegisteredClassMetaDataIsDefault (false);
    }
    else if ("index".equals( key )) {
      // The extension element becomes the index scope, and nested extensions configure the index
      // through startIndexExtension.
      exchangeElementId (MetaDataDocumentHandler.INDEX_ID);
      startIndex (value);
    }
    else {
      throw getParseException("unrecognized FastObjects class extension '" + key + "'.");
    }
  }

  protected void startFieldExtension (KeyValue kv)
  throws SAXParseException {
    if (skip)
      return;
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();

    if ("unicode".equals( key )) {
      currentFieldMetaData.setUnicode( toBoolean( value ) );
      currentFieldMetaData.setUnicodeIsDefault (false);
    }
    else if ("serialized".equals( key )) {
      currentFieldMetaData.setSerialized( toBoolean( value ) );
      currentFieldMetaData.setSerializedIsDefault (false);
    }
    else if ("depend".equals( key )) {
      currentFieldMetaData.setDepend( toBoolean( value ) );
      currentFieldMetaData.setDependIsDefault (false);
    }
    else if ("incremental".equals( key )) {
      currentFieldMetaData.setIncremental (toBoolean (value));
      currentFieldMetaData.setIncrementalIsDefault (false);
    }
    else if ("auto-value".equals( key )) {
      // increment-on-create maps to 1, utc-timestamp-on-create to 2 and local-timestamp-on-create
      // to 6; other values fail.
      if ("increment-on-create".equals( value ))
        currentFieldMetaData.setAutoValue (1);
      else if ("utc-timestamp-on-create".equals( value ))
        currentFieldMetaData.setAutoValue (2);
      else if ("local-timestamp-on-create".equals( value ))
        currentFieldMetaData.setAutoValue (6);
      else
        throw getParseException("illegal FastObjects auto value field value '" + value + "'.");
    }
    else {
      throw getParseException("unrecognized FastObjects field extension '" + key + "'.");
    }
  }



  protected void startCollectionExtension (KeyValue kv)
  throws SAXParseException {
    if (skip)
      return;
    if (kv == null)
      return;
    String key = kv.getKey();
    // Only null-element is understood. Its value goes through nullValue, so it must be exception,
    // default or none.
    if ("null-element".equals( key )) {
      String nullValue = kv.getValue();
      currentFieldMetaData.setNullElement (nullValue (nullValue));
      currentFieldMetaData.setNullElementIsDefault (false);
    }
    else
      throw getParseException("unrecognized FastObjects collection extension '" + key + "'.");
  }


  /**
   * Every key from the matching vendor fails, so an array takes no vendor extensions of its own.
   */
  protected void startArrayExtension (KeyValue kv)
  throws SAXParseException {
    if (skip)
      return;
    if (kv == null)
      return;
    String key = kv.getKey();

    throw getParseException("unrecognized FastObjects array extension '" + key + "'.");
  }
  protected void startMapExtension (KeyValue kv)
  throws SAXParseException {
    if (skip)
      return;
    if (kv == null)
      return;
    String key = kv.getKey();
    // On a map, null-value fills the same null-element setting as a collection's null-element;
    // null-key has a setting of its own.
    if ("null-value".equals( key )) {
      String nullValue = kv.getValue();
      currentFieldMetaData.setNullElement (nullValue(nullValue));
      currentFieldMetaData.setNullElementIsDefault (false);
    }
    else if ("null-key".equals( key )) {
      String nullKey = kv.getValue();
      currentFieldMetaData.setNullKey (nullValue(nullKey));
      currentFieldMetaData.setNullKeyIsDefault (false);
    }
    else
      throw getParseException("unrecognized FastObjects map extension '" + key + "'.");
  }

  protected void startIndexExtension (KeyValue kv)
  throws SAXParseException {
    if (skip)
      return;
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();

    if ("unique".equals( key )) {
      currentIndexMetaData.setUnique (toBoolean(value));
      currentIndexMetaData.setUniqueIsDefault (false);
    }
    else if ("explicit".equals( key )) {
      currentIndexMetaData.setExplicit( toBoolean( value ) );
      currentIndexMetaData.setExplicitIsDefault (false);
    }
    else if ("fulltext".equals( key )) {
      currentIndexMetaData.setFulltext( toBoolean( value ) );
      currentIndexMetaData.setFulltextIsDefault (false);
    }
    else if ("service".equals( key )) {
      currentIndexMetaData.setService( value );
      currentIndexMetaData.setServiceIsDefault (false);
    }
    else if ("max-dup-entries".equals( key )) {
      // Both counts must lie between 16 and 1024 inclusive.
      currentIndexMetaData.setMaxDupEntries (toInt(value, 16, 1024));
      currentIndexMetaData.setMaxDupEntriesIsDefault (false);
    }
    else if ("max-entries".equals( key )) {
      currentIndexMetaData.setMaxEntries (toInt(value, 16, 1024));
      currentIndexMetaData.setMaxEntriesIsDefault (false);
    }
    else if ("member".equals( key )) {
      // Replaces this extension's slot with INDEX_MEMBER_ID at the same level, as
      // exchangeElementId would. Extensions nested under this one then configure the new member,
      // and endElement later pops it as an extension.
      popElementId();
      pushElementId( INDEX_MEMBER_ID );

      startIndexMember (value);
    }
    else {
      throw getParseException("unrecognized FastObjects index extension '" + key + "'.");
    }
  }
  /**
   * Called from fieldIndexed and startIndexExtension, both after startIndex set
   * currentIndexMetaData. A member name may appear only once per index; appendMember is called in
   * document order.
   */
  protected void startIndexMember (String val)
  throws SAXParseException {
    if (skip)
      return;
    if (currentIndexMetaData.getIndexMemberMetaData (val) != null)
      throw getParseException("double index member '" + val + "' for index '" + currentIndexMetaData.getName ());

    currentIndexMemberMetaData = currentIndexMetaData.getOrCreateIndexMemberMetaData (val);
    currentIndexMetaData.appendMember(val);
  }


  protected void startIndexMemberExtension (KeyValue kv)
  throws SAXParseException {
    if (skip)
      return;
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();

    if ("descending".equals( key )) {
      currentIndexMemberMetaData.setDescending (toBoolean (value));
      currentIndexMemberMetaData.setDescendingIsDefault (false);
    }
    else if ("significance".equals( key )) {
      // Significance must lie between 0 and Short.MAX_VALUE.
      currentIndexMemberMetaData.setSignificance (toShort (value, (short) 0, Short.MAX_VALUE));
      currentIndexMemberMetaData.setSignificanceIsDefault (false);
    }
    else if ("lexicalOrder".equals( key )) {
      currentIndexMemberMetaData.setLexicalOrder( toBoolean( value) );
      currentIndexMemberMetaData.setLexicalOrderIsDefault (false);
    }
    else {
      throw getParseException("unrecognized FastObjects index member extension '" + key + "'.");
    }
  }

  /**
   * Not guarded by skip: schema and database scopes arise only from global extensions, outside any
   * class.
   */
  private void startSchemaExtension (KeyValue kv)
  throws SAXParseException {
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();
    if ("physical-name".equals( key )) {
      currentSchemaMetaData.setPhysicalName (value);
      currentSchemaMetaData.setPhysicalNameIsDefault (false);
    }
    else {
      throw getParseException("unrecognized FastObjects schema extension '" + key + "'.");
    }
   }

  private void startDatabaseExtension (KeyValue kv)
  throws SAXParseException {
    if (kv == null)
      return;
    String key = kv.getKey();
    String value = kv.getValue();
    if ("physical-name".equals( key )) {
      currentDatabaseMetaData.setPhysicalName (value);
      currentDatabaseMetaData.setPhysicalNameIsDefault (false);
    }
    else {
      throw getParseException("unrecognized FastObjects database extension '" + key + "'.");
    }
   }

  /**
   * The name check is skipped for extension end tags, because the top id may have been changed to
   * schema, database, index or member, whose table names differ from extension. Any other closing
   * tag must match the open element.
   */
  public final void endElement (String name) throws SAXException {
      String element = getCurrentElement ();
      popElementId();
      if (name.equals( "extension" ))
        ;
      else if (!element.equals( name ))
        throw getParseException("Start tag <" + element + "> ended with </" + name + ">.");
   }

   /**
    * Creates a fresh handler for each call, so no stack or current-record state carries over
    * between documents; a non-null fileName turns on checkFileName. The Parser also serves as the
    * Locator.
    */
   public static void read (GlobalMetaData globalMetaData,
                            InputStream in, String fileName) throws java.io.IOException, SAXException {
     Parser parser =  new Parser ();
     MetaDataDocumentHandler handler = new MetaDataDocumentHandler (fileName);

     handler.setDocumentLocator (parser);
     handler.setGlobalData (globalMetaData);

     InputSource source = new InputSource (in);

     parser.setDocumentHandler (handler);
     parser.parse (source);

     // Clears the locator and source name once parsing returns normally.
     handler.setDocumentLocator (null);
     handler.mySourceName = null;
   }

   public static void read (GlobalMetaData globalMetaData, InputStream in) throws IOException ,SAXException {
     read (globalMetaData, in, null);
   }

   /**
    * Passes no file name, so class names are not checked against the file's path. The stream is
    * closed whether or not parsing fails.
    */
   public static void readFile (GlobalMetaData globalMetaData, File f) throws IOException, SAXException {
     InputStream in = new FileInputStream( f );
     try {
       read (globalMetaData, in);
     }
     finally {
       in.close ();
     }
   }

  /**
   * Expects the descriptor path in args[0]. On a SAX error it prints the exception (with the line
   * number for a SAXParseException) and exits with status 0; otherwise it propagates values and
   * prints the metadata dump.
   */
  public static void main (String [] args)
  throws IOException {
    GlobalMetaData globalMetaData = new GlobalMetaData (BindingSupport.getBindingSupport());
    globalMetaData.initialize ();
    try {
      readFile (globalMetaData, new File( args[0]) );
    }
    catch (SAXParseException e) {
      System.out.println (e + ": " + e.getClass ().getName () + ": " + e.getLineNumber ());
      System.exit (0);
    }
    catch (SAXException e) {
      System.out.println (e + ": " + e.getClass ().getName ());
      System.exit (0);
    }

    globalMetaData.propagateValues();
    System.out.println (globalMetaData.getDump ());
  }

  /**
   * Pair returned by parseExtension; either part may be null when its attribute was absent.
   */
  protected static class KeyValue {
    private String myKey;
    private String myValue;

    KeyValue ( String key, String value) {
      myKey = key;
      myValue = value;
    }

    String getKey () { return myKey; }
    String getValue () {return myValue; }
  }
}
