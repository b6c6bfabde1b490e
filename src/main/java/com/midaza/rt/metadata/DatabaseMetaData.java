package com.midaza.rt.metadata;

/** This class represents a database.
  */
public class DatabaseMetaData extends DbOrSchemaMetaData {
   private String schemaName;
   private boolean schemaNameIsDefault = true;           // by default name did not change

   public DatabaseMetaData(GlobalMetaData globalConf, String name) {
      super(globalConf, name);
   }

   /** Check if the schema name is the default of the global
     * characteristics.
     * 
     * <p>By default use the default value of the global
     * <code>GlobalMetaData</code>.</p>
     * 
     * @return <code>true</code> if the schema name is the global default
     */
   public final boolean getSchemaNameIsDefault() {
      return schemaNameIsDefault;
   }

   /** Change if schema name is default.
     * 
     * <p>If the flag is set (the default) the parents default for the
     * schema name is used.</p>
     * 
     * @param isDefault the new schema name flag
     */
   public final void setSchemaNameIsDefault(boolean isDefault) {
      this.schemaNameIsDefault = isDefault;
   }

   /** Query the schema name.
     * 
     * @return the schema name
     */
   public final String getSchemaName() {
      // While the flag is set, the global default wins and a value stored via setSchemaName is
      // ignored. Call setSchemaNameIsDefault(false) for it to take effect.
      if (schemaNameIsDefault) {
         return getGlobalMetaData().getDefaultSchemaName();
      }

      return schemaName;
   }

   /** Specify the schema name explicitely.
     * 
     * <p>Default name is read from the parents default.</p>
     * 
     * @param schemaName the schema's name
     */
   public final void setSchemaName(String schemaName) {
      this.schemaName = schemaName;
   }

   /** {@inheritDoc}.
     */
   public final void rename(String newName) {
      // Overrides the schema rename so the global meta data updates its database entry instead.
      getGlobalMetaData().renameDatabaseMetaData(this, newName);
   }

   /** {@inheritDoc}.
     */
   final String getDump() {
      // Unlike the parent's dump, the physical name is not included.
      StringBuffer result = new StringBuffer();
      result.append("(Database: " + getName());

      result.append(")");
      return result.toString();
   }

   /** Copy the user options of this database, including the schema
     * name, into the given database meta data.
     * 
     * @param dbMd the target database meta data
     */
   final void copyUserOptionsInto(DatabaseMetaData dbMd) {
      // Physical name, oneFile and FO10 settings are copied first by the parent.
      super.copyUserOptionsInto(dbMd);

      // A default schema name is not copied, so the target keeps its own schema name and flag.
      if (!getSchemaNameIsDefault()) {
         dbMd.setSchemaName(getSchemaName());
         dbMd.setSchemaNameIsDefault(false);
      }
   }
}
