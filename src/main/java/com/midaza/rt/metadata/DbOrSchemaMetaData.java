package com.midaza.rt.metadata;

import com.midaza.rt.util.misc.FileHelper;

import java.io.File;

public class DbOrSchemaMetaData extends MetaData {
   private String physicalName;
   private String configFileName;
   /**
    * Each "IsDefault" flag selects the computed default over the stored field. The stored field is
    * kept but ignored while the flag is true.
    */
   private boolean physicalNameIsDefault = true;            // by default physical name did not change
   private boolean configFileNameIsDefault = true;          // by default config file name did not change
   private boolean oneFile = false;
   private boolean fo10compatibility = false;
   private boolean oneFileIsDefault = true;
   private GlobalMetaData globalConf;

   DbOrSchemaMetaData(GlobalMetaData globalConf, String name) {
      super(name);
      this.globalConf = globalConf;
   }

   /** Query the name of the schema or database's physical location.
     * 
     * @return the schema or database's physical name
     */
   public final String getPhysicalName() {
      // Falls back to the logical name, so a rename also moves the physical name unless an
      // explicit one is set.
      return physicalNameIsDefault ? getName() : physicalName;
   }

   /** Query the schema or database's config file name (if any was specified).
     * 
     * @return the schema or database's config file name
     */
   public final String getConfigFileName() {
      // The default is the empty string, not null.
      if (getConfigFileNameIsDefault()) {
         return getConfigFileNameDefault();
      }

      return configFileName;
   }

   /** Check if physical name is the default.
     * 
     * <p>By default the physical name is the logical name.</p>
     * 
     * @return <code>true</code> if the physical name is the default
     */
   public final boolean getPhysicalNameIsDefault() {
      return physicalNameIsDefault;
   }

   /** Change if physical name is default.
     * 
     * <p>If the flag is set (the default) the logical name is used
     * as physical name.</p>
     * 
     * @param isDefault the new physical name flag
     */
   public final void setPhysicalNameIsDefault(boolean isDefault) {
      this.physicalNameIsDefault = isDefault;
   }

   /** Specify the physical name explicitely.
     * 
     * @param physicalName the schema's or database's physical name
     */
   public final void setPhysicalName(String physicalName) {
      // This does not clear physicalNameIsDefault. The value is only returned after
      // setPhysicalNameIsDefault(false).
      this.physicalName = physicalName;
   }

   /** Set the configuration file name.
     * 
     * @param name the configuration filename
     */
   public final void setConfigFileName(String name) {
      configFileName = name;
   }

   /** Change if config file name is default.
     * 
     * <p>If the flag is set (the default) the default
     * config file name is used.</p>
     * 
     * @param isDefault the new config file name flag
     */
   public final void setConfigFileNameIsDefault(boolean isDefault) {
      configFileNameIsDefault = isDefault;
   }

   /** Query if all data and indices are kept in a single file.
     * 
     * <p>By default <code>getOneFileDefault()</code> is used.</p>
     * 
     * @return <code>true</code> if all data and indices are in a single file
     */
   public final boolean getOneFile() {
      if (getOneFileIsDefault()) {
         return getOneFileDefault();
      }

      // Only consulted once setOneFileIsDefault(false) was called; otherwise getOneFileDefault
      // (false) is returned.
      return oneFile;
   }

   /** Set the <i>oneFile</i> setting for this schema or database.
     * It is only used when the default is switched off.
     * 
     * @param newSetting the new setting
     */
   public final void setOneFile(boolean newSetting) {
      oneFile = newSetting;
   }

   /** Set if default should be used.
     * 
     * <p>Default = <code>true</code> means that
     * <code>getOneFileDefault()</code>'s setting is used.</p>
     * 
     * @param value <code>true</code> if default should be used
     */
   public final void setOneFileIsDefault(boolean value) {
      oneFileIsDefault = value;
   }

   /** Query if default should be used.
     * 
     * @return <code>true</code> if the default is used
     */
   public final boolean getOneFileIsDefault() {
      return oneFileIsDefault;
   }

   /** Query default value of <i>oneFile</i> setting.
     * 
     * @return the setting's default value, <code>false</code>.
     */
   public final boolean getOneFileDefault() {
      return false;
   }

   /** Switch database or schema to FO10 compatibility.
     * 
     * @param switchOn <code>true</code> switches compatibility to FO10
     */
   public final void setFO10Compatibility(boolean switchOn) {
      fo10compatibility = switchOn;
   }

   /** Query the FO10 compatibility setting.
     * 
     * @return <code>true</code> if the <code>setFO10Compatibility(true)</code> was called
     */
   public final boolean getFO10Compatibility() {
      return fo10compatibility;
   }

   /** Check if the schema's or database's config file name is the default.
     * 
     * @return <code>true</code> if the config file name is the default
     */
   public final boolean getConfigFileNameIsDefault() {
      return configFileNameIsDefault;
   }

   /** Query default for config file name. 
     * 
     * @return the default for config file name, an empty string
     */
   public final String getConfigFileNameDefault() {
      return "";
   }

   /** Query absolute location.
     * 
     * @return The file object of the object's physical location
     */
   public final File getAbsoluteLocation() {
      // The physical name is resolved relative to the global default database path. An explicit
      // physical name therefore controls the file location.
      return FileHelper.getAbsoluteFileInDir(globalConf.getDefaultDatabasePath(), getPhysicalName());
   }

   protected final GlobalMetaData getGlobalMetaData() {
      return globalConf;
   }

   /** Rename schema or database.
     * 
     * @param newName the schema or database's new name
     */
   public void rename(String newName) {
      // Renaming goes through the global meta data, which keeps its name registry consistent.
      // Subclasses redirect this to their own registry.
      getGlobalMetaData().renameSchemaMetaData(this, newName);
   }

   /** Return a dump of important parameters of the meta data
     * object. For debugging purposes only!
     * 
     * @return the meta data dump
     */
   String getDump() {
      // Only non-default settings are listed. For example a database "a" with physical name "b"
      // dumps as "(DbOrSchema: a (physical Name: b))".
      StringBuffer result = new StringBuffer();
      result.append("(DbOrSchema: " + getName());
      if (!getPhysicalNameIsDefault()) {
         result.append(" (physical Name: ");
         result.append(getPhysicalName());
         result.append(")");
      }

      result.append(")");
      return result.toString();
   }

   /** This method will copy all user options of this meta data
     * into the parameter.
     * 
     * @param dbOrSchemaMd the target object (cannot be <code>null</code>).
     */
   final void copyUserOptionsInto(DbOrSchemaMetaData dbOrSchemaMd) {
      // Overrides are copied together with their flag, so the target ends up overridden too.
      // Default settings leave the target's values untouched.
      if (!getPhysicalNameIsDefault()) {
         dbOrSchemaMd.setPhysicalName(getPhysicalName());
         dbOrSchemaMd.setPhysicalNameIsDefault(false);
      }

      if (!getOneFileIsDefault()) {
         dbOrSchemaMd.setOneFile(getOneFile());
         dbOrSchemaMd.setOneFileIsDefault(false);
      }
      // FO10 compatibility is always copied, overwriting the target's setting even when false. The
      // config file name is not part of what is copied.
      dbOrSchemaMd.setFO10Compatibility(getFO10Compatibility());
   }
}
