package com.id.persistence.bulk;

import com.id.persistence.JPAUtils;
import com.id.persistence.MetaInfoManager;
import com.id.persistence.dao.MetaInfoDaoJpa;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * Describes one entity as a list of tables read from its JPA annotations. Index 0 is always the
 * entity's own table; further indexes are join or collection tables. tableNames, tableTypes, the
 * two discriminator lists, fieldNames, fieldTypes and tableDependencies are parallel lists, so an
 * entry at index i in one belongs to entry i in the others.
 */
public class JpaBulkEntityInfo implements BulkEntityInfo {

	protected static final Logger logger = Logger
			.getLogger(JpaBulkExporter.class);

	/**
	 * Entitymanager
	 */
	protected EntityManager em;

	/**
	 * Liste aller Tabellennamen
	 */
	protected List<String> tableNames;
	
	/**
	 * Liste aller Tabellentypen
	 */
	protected List<Integer> tableTypes;
	
	/**
	 * Liste aller Descriminatorcolumns, wird Stelle null eingetragen gibt es keine
	 */
	protected List<String> tableDescriminatorColumns;
	
	/**
	 * Liste aller Descriminatorvalues, wird Stelle null eingetragen gibt es keine
	 */
	protected List<String> tableDescriminatorValues;

	/**
	 * Liste aller Feldnamen einer Tabelle
	 */
	protected List<List<String>> fieldNames;

	/**
	 * Field types for every field of every table
	 */
	protected List<List<Class>> fieldTypes;

	/**
	 * Liste aller Tabellenabhängigkeiten
	 */
	protected List<Set<Class>> tableDependencies;

	/**
	 * Version des Datenbankschemas.
	 */
	private int schemaVersion = 0;

	/**
	 * DatenbankTyp, -1 für unbestimmt
	 */
	protected int databaseType = -1;

	/**
	 * persistent Class
	 */
	protected Class persistentClass;
	
	/**
	 * Primary-Key Field for import/export order and identity.
	 */
	protected String primaryKeyField = null;
	
	/**
	 * 
	 * @param persistentClass
	 * @param em
	 */
	public JpaBulkEntityInfo(Class persistentClass, EntityManager em) {
		this.em = em;
		this.persistentClass = persistentClass;
		// Entry 0 of the column and dependency lists is created before the table name is known, so
		// the entity's own columns can be appended with get(0) while the properties are scanned.
		fieldNames = new ArrayList<List<String>>();
		fieldNames.add(new ArrayList<String>());
		fieldTypes = new ArrayList<List<Class>>();
		fieldTypes.add(new ArrayList<Class>());

		tableNames = new ArrayList<String>();
		tableTypes = new ArrayList<Integer>();
		tableDescriminatorColumns = new ArrayList<String>();
		tableDescriminatorValues = new ArrayList<String>();
		tableDependencies = new ArrayList<Set<Class>>();
		tableDependencies.add(new HashSet<Class>());


		try {
			// With Object as stop class, properties declared on Object are left out. Only
			// properties with accessors are found, so a field without a getter or setter never
			// becomes a column.
			BeanInfo beanInfo = Introspector.getBeanInfo(persistentClass,
					Object.class);

			PropertyDescriptor[] propDescriptors = beanInfo
					.getPropertyDescriptors();

			// Tabellname aus Annotation auslesen
			Annotation[] annotations = persistentClass.getAnnotations();
			// Adds at most one table. If the class has a discriminator value, this may walk up the
			// superclasses to find the @Table.
			findTableNameAndType(tableNames, tableTypes,
						persistentClass, annotations);

			// No @Table was found. For example, a class named Order gets the table ORDER.
			if (tableNames.size() == 0) {
				// default Tabellenname ist Klassenname uppercase
				addTable(persistentClass.getSimpleName().toUpperCase(), 0);
			}
			
			boolean joinedInheritance = false;
			// Only the direct superclass is checked for @Inheritance. An annotation further up
			// does not mark fields as joined-inherited.
			Class superClass = persistentClass.getSuperclass();
			if (superClass != null) {
				for (Annotation annotation : superClass.getAnnotations()) {
					if (Inheritance.class == annotation.annotationType()) {
						// da gibt es eine super Klasse und wir haben eine Annotation @Inheritance gefunden
						joinedInheritance = ((Inheritance) annotation).strategy() == InheritanceType.JOINED;
						break;
					}
				}
			}

			for (PropertyDescriptor propDesc : propDescriptors) {

				Field field = JPAUtils.getField(persistentClass,
						propDesc.getName());

				if (field == null) {
					// Hierbei handelt es sich um eine Property z.B. mit Namen
					// "class", diese soll nicht promoviert werden
					continue;
				}

				Annotation[] anns = field.getAnnotations();

				Class targetClass = null;
				String mappedBy = null;
				boolean isId = false;
				String columnName = null;
				
				// ElementCollections
				boolean isElementCollection = false;                        
				// An @ElementCollection field gets its own table entry and adds nothing to table
				// 0. Its columns come from @Column, @MapKeyColumn and the join columns of
				// @CollectionTable, in the order the annotations appear on the field.
				for (Annotation ann : anns) {
					if (ann.annotationType() == ElementCollection.class) {
						logger.info("ElementCollection found: "+field.getName()+" class: "+ persistentClass.getName());
						isElementCollection = true;

						ElementCollection elementColletionAnn = (ElementCollection) ann;

						List<String> fn = new ArrayList<String>();;
						List<Class> ft = new ArrayList<Class>();
						HashSet<Class> deps = new HashSet<Class>();

						targetClass = elementColletionAnn.targetClass();

						Class keyType = null;
						Class valueType = null;

						// Expects a generic type such as Map<K,V> or List<V>; the last argument is the
						// value type. If this fails, the error is only logged and the missing types stay null.
						try {
							ParameterizedType pt = (ParameterizedType) field.getAnnotatedType().getType();
							int argCount = pt.getActualTypeArguments().length;
							if (argCount > 1) {
								keyType = (Class)pt.getActualTypeArguments()[0];
							}
							valueType = (Class)pt.getActualTypeArguments()[argCount - 1];
						}
						catch(Exception ex) {
							logger.error("Error trying to get generic types!", ex);
						}

						for (Annotation collAnn : anns) {
							if (collAnn.annotationType() == Column.class) {
								fn.add(((Column) collAnn).name());
								ft.add(valueType);
							}
							else if (collAnn.annotationType() == MapKeyColumn.class) {
								fn.add(((MapKeyColumn) collAnn).name());
								ft.add(keyType);
							}
							else if (collAnn.annotationType() == CollectionTable.class) {
								CollectionTable collTable = (CollectionTable) collAnn;
								addTable(collTable.name(), 0);

								JoinColumn[] jcs = collTable.joinColumns();
								for (JoinColumn jc : jcs) {
									fn.add(jc.name());
									// Join columns of the collection table are always typed as
									// String.
									ft.add(String.class);
								}
							}
						}

						// Without @CollectionTable the table has its default name, entity and field
						// joined by "_", so that the lists below stay in step with the table names.
						if (tableNames.size() == fieldNames.size()) {
							addTable((persistentClass.getSimpleName() + "_" + field.getName()).toUpperCase(), 0);
						}

						// The collection table gets an empty dependency set.
						tableDependencies.add(deps);
						fieldNames.add(fn);
						fieldTypes.add(ft);

						break;
					}
				}

				if (isElementCollection) {
					logger.info("Collection property processed...");
					continue;
				}

				// andernfalls lösen wir hier die Relation auf

				for (Annotation ann : anns) {

					// The first relation annotation ends the scan. An @Id that appears after it is
					// not seen.
					if (ann.annotationType() == ManyToMany.class) {
						targetClass = ((ManyToMany) ann).targetEntity();
						mappedBy = ((ManyToMany) ann).mappedBy();
						break;
					} else if (ann.annotationType() == ManyToOne.class) {
						targetClass = ((ManyToOne) ann).targetEntity();
						mappedBy = null;
						break;
					} else if (ann.annotationType() == OneToMany.class) {
						targetClass = ((OneToMany) ann).targetEntity();
						mappedBy = ((OneToMany) ann).mappedBy();
						break;
					} else if (ann.annotationType() == OneToOne.class) {
						targetClass = ((OneToOne) ann).targetEntity();
						mappedBy = ((OneToOne) ann).mappedBy();
						break;
					} else if (ann.annotationType() == Id.class) {
						isId = true;
					}
				}
				
				// With JOINED inheritance, inherited columns belong to the parent's table and are
				// not repeated. The id is kept because the child table carries the key too.
				if (field.getDeclaringClass() != persistentClass && !isId && joinedInheritance) {
					// der Fall: Feld wurde von einer übergeordneten Klasse geerbt und die Vererbungsmethode ist 'JOIN'
					// dann brauchen die Felder nicht wiederholt werden
					logger.info("Skipping field "+field.getName()+" because its inherited with strategy 'JOIN'.");
					continue;
				}
				
				// void.class is the default of targetEntity, so the target has to be worked out
				// here. A collection without mappedBy cannot be resolved and aborts construction.
				// A single-valued field without mappedBy is treated as a dependency on the field
				// type. With mappedBy, the field is treated like a plain value.
				if (targetClass != null && targetClass == void.class) {

					if (Collection.class.isAssignableFrom(field.getType())) {
						// Collections ohne mappedBy koennen nicht aufgeloest werden
						if (mappedBy == null || mappedBy.length() == 0) {
							String message = "Nicht erkannte Abhängigkeit! Feld "
									+ field.getName()
									+ " in Klasse "
									+ persistentClass.getName();
							logger.error(message);
							throw new IllegalStateException(message);
						}
					} else if (mappedBy == null || mappedBy.length() == 0) {
						// Ansonsten kann es sich um eine foreign constraint
						// column
						// oder
						// um eine Groupfar-Id handeln.
						// Handelt es sich um eine FK, handelt es sich auch um
						// eine
						// Abhängigkeit
						// Ansonsten müssen wir es wie ein normales primitives
						// Element behandeln
						targetClass = field.getType();
					} else {
						// Also muss es sich hierbei um eine Groupfar-Id (also
						// wie primitive) handeln
						targetClass = null;
					}
				}

				for (Annotation ann : anns) {
					if (ann.annotationType() == Column.class) {
						Column column = (Column) ann;
						// nicht einfuegbare Spalten werden uebersprungen
						if(column.insertable()) {
							fieldNames.get(0).add(column.name());
							fieldTypes.get(0).add(field.getType());
							
							columnName = column.name();
						}
						else {
							logger.info(String.format("Skipping non-insertable field '%s'.", column.name()));
						}
					} else if (ann.annotationType() == JoinColumn.class) {
						JoinColumn jc = (JoinColumn) ann;
						fieldNames.get(0).add(jc.name());
						fieldTypes.get(0).add(field.getType());

						// Tabellenabhängigkeit mit dem Elementtypen
						// bestimmen
						tableDependencies.get(0).add(field.getType());
					} else if (ann.annotationType() == JoinTable.class) {

						List<String> fn = new ArrayList<String>();;
						List<Class> ft = new ArrayList<Class>();
						HashSet<Class> deps = new HashSet<Class>();

						// A self-referencing association adds no dependency on its own class.
						if (targetClass != null
								&& targetClass != this.persistentClass) {
							// Es handelt sich um eine Assoziation (n:m Tabelle
							// füllen)
							// Tabellenabhängigkeit mit dem TargetClass
							// bestimmen
							deps.add(targetClass);
						}

						JoinTable jt = (JoinTable) ann;
						JoinColumn[] jcs = jt.joinColumns();
						for (JoinColumn jc : jcs) {
							fn.add(jc.name());
							// ACHTUNG wir gehen hier einfach davon aus, das
							// wir
							// nur Strings haben
							ft.add(String.class);
						}
						jcs = jt.inverseJoinColumns();
						for (JoinColumn jc : jcs) {
							fn.add(jc.name());
							// ACHTUNG wir gehen hier einfach davon aus, das
							// wir
							// nur Strings haben
							ft.add(String.class);
						}

						// A relation table is type 1. Its columns are the join columns followed by
						// the inverse join columns.
						addTable(jt.name(), 1);
						tableDependencies.add(deps);
						fieldNames.add(fn);
						fieldTypes.add(ft);
					} else if (ann.annotationType() == JoinColumns.class) {
						JoinColumns jcs = (JoinColumns) ann;
						for (JoinColumn jc : jcs.value()) {
							fieldNames.get(0).add(jc.name());
							fieldTypes.get(0).add(field.getType());

							// Tabellenabhängigkeit mit dem Elementtypen
							// bestimmen
							tableDependencies.get(0).add(field.getType());
						}
					}
				}
				
				// A primary key is recorded only when the @Id field also has an insertable
				// @Column. Otherwise it stays null, and there is no ordering or key tracking.
				if (isId && columnName != null) {
					this.primaryKeyField = columnName;
				}
			}

		} catch (IntrospectionException e) {
			// On failure, construction still completes, with whatever tables and columns were
			// collected so far.
			logger.error(String
					.format("Fehler beim Analysieren der Entität '%s'",
							persistentClass.getName()), e);
		}
		
		logger.info("finished with class "+persistentClass);
	}

	/**
	 * @param name
	 * @param tableType
	 *            0 == entity, 1 == Relationstabelle
	 */
	private void addTable(String name, int tableType) {
		addTable(name, tableType, null, null);
	}

	/**
	 * @param name
	 * @param tableType
	 *            0 == entity, 1 == Relationstabelle
	 * @param descColumn
	 *            Desdriminatorcolumn
	 * @param descValue
	 *            Descriminatorwert
	 */
	private void addTable(String name, int tableType, String descColumn,
			String descValue) {
		// Keeps the four table lists the same length. Callers must add the matching column, type
		// and dependency entries.
		tableNames.add(name);
		tableTypes.add(tableType);
		tableDescriminatorColumns.add(descColumn);
		tableDescriminatorValues.add(descValue);
	}

	/**
	 * THis method fill &lt;tableNames&gt; and &lt;tableTypes&gt;, when it finds
	 * a @Tabel on entityClass or when there is @DiscriminatorValue & @DiscriminatorColumn
	 * on the class, then it look if there is an table-annotation on the parent.
	 * 
	 * @param tableNames
	 * @param tableTypes
	 * @param entityClass
	 * @param annotations
	 */
	private void findTableNameAndType(List<String> tableNames, List<Integer> tableTypes,
			 Class entityClass,
			Annotation[] annotations) {
		findTableNameAndType(tableNames, tableTypes, entityClass, annotations, null);
	}
	
	private void findTableNameAndType(List<String> tableNames, List<Integer> tableTypes,
			 Class entityClass,
			Annotation[] annotations, DiscriminatorValue ross) {

		DiscriminatorColumn descColumn = null;
		
		for (Annotation ann : annotations) {
			if (ann.annotationType() == DiscriminatorValue.class) {
				if (ross == null) {
					// so wir merken uns die erste ROSS
					ross = (DiscriminatorValue)ann;
				}
			}
			else if (ann.annotationType() == DiscriminatorColumn.class) {
				descColumn = (DiscriminatorColumn)ann;
			}
		}
		
		for (Annotation ann : annotations) {

			if (ann.annotationType() == Table.class) {
				String name = ((Table) ann).name();
				
				if (ross == null) {
					addTable(name, 0);
				}
				else {
					if (descColumn == null) {
						throw new IllegalStateException(String.format("Keine Desktrimatorspalte für Entität '%s' auffindbar.", entityClass.getName()));
					}
					
					addTable(name, 
							0, 
							descColumn.name(), 
							ross.value());
				}
				
				return;
			}
		}
		
		if (ross != null) {
			// wir haben eine ROSS an einer Superklasse gefunden
			// in diesem Fall gehen wir die Vererbungshirachie so lange nach oben
			// bis wir wieder eine 'Table'-Annotation gefunden haben
			Class superClass = entityClass.getSuperclass();
			// Carries the discriminator value upward until a class with @Table is reached.
			if (superClass != null) {
				findTableNameAndType(tableNames, tableTypes, 
						superClass, superClass.getAnnotations(), 
						ross);
			}
		}
	}

	/**
	 * @param tableName
	 * @param columnNames
	 * @param columnTypes
	 * @param dependencies
	 */
	public void addJoinTable(String tableName, String[] columnNames,
			Class[] columnTypes, Class[] dependencies) {
		// columnNames and columnTypes must have equal length, because exporter and importer index
		// them together. Arrays.asList gives fixed-size lists.
		addTable(tableName, 1);
		fieldNames.add(Arrays.asList(columnNames));
		fieldTypes.add(Arrays.asList(columnTypes));
		tableDependencies.add(new HashSet<Class>(Arrays.asList(dependencies)));
	}

	@Override
	public String getClassName() {
		return persistentClass.getName();
	}

	@Override
	public String[] getFieldNames(int tableIndex) {
		return fieldNames.get(tableIndex).toArray(new String[0]);
	}

	@Override
	public Class[] getFieldTypes(int tableIndex) {
		return fieldTypes.get(tableIndex).toArray(new Class[0]);
	}

	@Override
	public String getSchemaVersion() {

		// 0 means "not loaded yet". A failed lookup leaves 0, so the next call queries again and
		// this call returns "0".
		if (schemaVersion == 0) {

			MetaInfoManager metaInfoManager = new MetaInfoManager();
			MetaInfoDaoJpa metaInfoDaoJpa = new MetaInfoDaoJpa();
			metaInfoDaoJpa.setEntityManager(em);
			metaInfoManager.setDao(metaInfoDaoJpa);
			try {
				schemaVersion = metaInfoManager.getSchemaVersion();
			} catch (RuntimeException e) {
				schemaVersion = 0;
			}
		}

		return String.valueOf(schemaVersion);
	}

	@Override
	public int getTableCount() {
		return tableNames.size();
	}

	@Override
	public String getTableName(int table) {
		return tableNames.get(table);
	}

	@Override
	public int getTableType(int table) {
		return tableTypes.get(table);
	}

	@Override
	public Set<Class> getTableDependencies(int table) {
		return Collections.unmodifiableSet(tableDependencies.get(table));
	}

	public Class getPersistentClass() {
		return persistentClass;
	}

	public int getDatabaseType() {
		return databaseType;
	}

	@Override
	public void setDatabaseType(int databaseType) {
		this.databaseType = databaseType;
	}

	@Override
	public String getPrimaryKeyName(int tableIndex) {
		// Only the entity table has a primary key. Join and collection tables return null.
		if (tableIndex == 0) {
			return primaryKeyField;
		}
		else {
			return null;
		}
	}

}
