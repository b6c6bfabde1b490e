package com.id.persistence.bulk;

import com.id.persistence.PersistenceConst;

import java.lang.annotation.Annotation;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Query;

import org.hibernate.Session;
import org.hibernate.ejb.HibernateEntityManager;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.impl.SessionImpl;

/**
 * Import bulk data in database using jpa. {@link BulkImporter}
 */
public class JpaBulkImporter extends JpaBulkEntityInfo implements BulkImporter {

	/**
	 * Constructor
	 * 
	 * @param persistentClass
	 * @param em
	 */
	public JpaBulkImporter(Class persistentClass, EntityManager em) {
		super(persistentClass, em);
	}

	/**
	 * Returns false if rows were held back because their self-reference points at a key not yet in
	 * primaryKeys. Another pass with the same set can import them, since rows already recorded are
	 * skipped.
	 */
	@Override
	public boolean setData(int tableIndex, String[] fieldNames, 
			Iterator<Object[]> data, Set<Object> primaryKeys) {

		final StringBuilder qs = new StringBuilder(1000);
		
		String descriminatorColumn = tableDescriminatorColumns.get(tableIndex);
		String descriminatorValue = tableDescriminatorValues.get(tableIndex);
		
		HibernateEntityManager hem = (HibernateEntityManager)em;
		Session sess = hem.getSession();
		SessionImpl sessImpl = (SessionImpl)sess;
		SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl)sessImpl.getSessionFactory();
		
		IdentifierGenerator generator = findIdentifierGenerator(sessionFactoryImpl);
		
		//********************************************************
		// Referenzielle Integrität beim Importieren sicherstellen
		//
		// Die Herausforderung ist es hierbei beim Importieren t(arget) nicht
		// auf einen Foreign-Key zu verweisen der noch nicht importiert wurde
		//
		// -> Nicht wenn sich in primaryKeys bereits der Datensatz
		// befindet auf den verwiesen wird
		//
		// 1. Identifier Feld im Import-Verzeichnis finden
		// 2. Foreign-Key-Feld finden
		// -> Es kann nur ein Feld geben, welches auf die aktuelle Klasse verweist
		
		final int none = -1;
		// t is the index of the primary key column. f is the index of the one column of table 0
		// whose type is the persistent class itself. Both stay -1 when there is no primary key.
		int t = none;
		int f = none;
		
		// Field Identifier / Foreign Key finden
		if (primaryKeyField != null) {
			for (int i = 0; i < fieldNames.length; i++) {				
				if (fieldNames[i].equals(primaryKeyField)) {
					// Identifier ermitteln
					t = i;
				}
				else if (tableIndex == 0 
						&& getFieldTypes(0)[i] == persistentClass) {
					
					if (f != none) {
						throw new UnsupportedOperationException("Zwei Foreign-Keys innerhalb einer Tabelle werden von diesem Bulk-Framework nicht unterstützt.");
					}
					
					logger.info(String.format("Referenzielle Integrität innerhalb der Tabelle muss auf Feld '%s' sichergestellt werden.", fieldNames[i]));
					
					// Foreign Key ermitteln
					f = i;
				}
			}
		}
		
		boolean finished = true;
		int c = 0;

		if ((databaseType == PersistenceConst.DATABASE_ORACLE)
				&& (tableIndex == 0) 
				&& (generator != null) 
				&& (generator instanceof SequenceGenerator)
				&& (identityManager != null)) {
			// switch the identity manager to sequence mode
			identityManager.useSequence();
		}
		
		while (data.hasNext()) {
			Object[] currentRow = data.next();

			Object p = null;
			
			if (t != none) {
				p = currentRow[t];
				
				if (p != null) {
					
					// Only Integer, Short and Long keys are converted. Any other key type passes
					// -1 to the identity manager.
					long l = -1;
					
					if (p.getClass() == Integer.class) {
						l = (Integer)p;
					}
					else if (p.getClass() == Short.class) {
						l = (Short)p;
					}
					else if (p.getClass() == Long.class) {
						l = (Long)p;
					}
					
					if (identityManager != null) {
						identityManager.setValue(l);
					}
				}
			}
			

			// Rows whose key is already in primaryKeys are skipped, so a repeated pass never
			// inserts them twice.
			if (tableIndex == 0 && p != null) {

				// Wenn sich in primaryKeys bereits der Importdatensatz befindet
				if (primaryKeys.contains(p)) {
					// Then just continue importing
					continue;
				}
				
				if (f != none) {
					Object g = currentRow[f];

					if (g != null) {
						// Wenn sich in primaryKeys noch kein Importdatensatz
						// befindet,
						// auf den der aktuelle Importdatensatz verweißt
						if (!primaryKeys.contains(g) && !g.equals(p)) {
							finished = false;
							continue;
						}
					}
				}
			}
			
			// The builder is reused for each row, so it must be reset.
			qs.setLength(0);

			// Beim SQL-Server kann eine Identitätsspalte normalerweise nicht
			// manuell auf einen Wert gesetzt werden.
			//
			// Muss vorher mit folgender Anweisung ermöglicht werden.
			boolean identityInsert = databaseType == PersistenceConst.DATABASE_SQLSERVER
					&& tableIndex == 0 
					&& generator != null 
					&& generator instanceof IdentityGenerator;
			if (identityInsert) {
				
				// Insert keys manually
				qs.append(String.format("SET IDENTITY_INSERT %s ON; ", getTableName(tableIndex)));
			}
			
			// leere PIDs in PATIENTS werden durch zufällige ersetzt
			boolean fillEmptyPid = 
				databaseType == PersistenceConst.DATABASE_ORACLE 
				&& "PATIENTS".equals(getTableName(tableIndex));
			
			qs.append("insert into ");
			qs.append(getTableName(tableIndex));
			qs.append("(");
			
			// The discriminator column goes first in both lists. Its value is bound to a parameter
			// named after the column.
			if (!(descriminatorColumn == null || descriminatorValue == null)) {
				qs.append(descriminatorColumn);
				if (fieldNames.length > 0) {
					qs.append(",");
				}
			}
			
			for (int i = 0; i < fieldNames.length; ++i) {
				qs.append(fieldNames[i]);
				if (i < fieldNames.length - 1)
					qs.append(",");
			}
			qs.append(") values (");

			if (!(descriminatorColumn == null || descriminatorValue == null)) {
				qs.append(":");
				qs.append(descriminatorColumn);
				if (fieldNames.length > 0) {
					qs.append(",");
				}
			}
			
			for (int i = 0; i < fieldNames.length; ++i) {
				// Null values are written as a literal NULL and left unbound, so named parameters
				// exist only for non-null columns.
				if (currentRow[i] == null) {
					qs.append("NULL");
				} else {
					// The empty PID is replaced before binding, so the generated value is the one
					// inserted and logged.
					if (fillEmptyPid && fieldNames[i].equals("PID") && "".equals(currentRow[i])) {
						// leere PID durch eine zufällige ersetzen
						currentRow[i] = UUID.randomUUID().toString();
						logger.warn(String.format("DDE-11157: Created random PID '%s' for given empty PID.", currentRow[i]));
					}
					qs.append(":");
					qs.append(fieldNames[i]);
				}
				if (i < fieldNames.length - 1)
					qs.append(",");
			}
			qs.append(")");
			
			if (identityInsert) {
				qs.append(String.format("; SET IDENTITY_INSERT %s OFF", getTableName(tableIndex)));
			}
			
			Query query = em.createNativeQuery(qs.toString());
			query.setFlushMode(FlushModeType.COMMIT);
			
			StringBuilder parameters = new StringBuilder();

			if (!(descriminatorColumn == null || descriminatorValue == null)) {
				query.setParameter(descriminatorColumn, descriminatorValue);
			}
			
			for (int i = 0; i < fieldNames.length; ++i) {
				if (currentRow[i] != null) {
					query.setParameter(fieldNames[i], currentRow[i]);
				}
				if (i != 0) {
					parameters.append("|");
				}
				parameters.append(currentRow[i]);
			}
			
			int rowsAffected = 0;
			
			try {
				rowsAffected = query.executeUpdate();
			}
			catch(RuntimeException ex) {
				logger.error("Error importing row: " + parameters);
				logger.error("SQL: " + qs);
				throw ex;
			}
			
			// The key is recorded only when exactly one row was inserted. Otherwise rows that
			// reference it keep being held back.
			if (rowsAffected != 1) {
				logger.error("rowsAffected != 1");
			}
			else {
				if (p != null) {
					primaryKeys.add(p);
				}
			}

			// After every 1000 inserted rows (skipped rows are not counted), the transaction is
			// committed and a new one begun. This needs an active resource-local transaction on
			// em.
			++c;
			if (c % 1000 == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("Committe 1000 Datensätze ...");
				}
				em.getTransaction().commit();
				em.getTransaction().begin();
			}
		}
		// Clearing detaches everything loaded during the import, so the persistence context does
		// not grow across tables.
		em.flush();
		em.clear();
		
		return finished;
	}
	
	/**
	 * Versucht einen Identity Generator zu finden.
	 * 
	 * Handelt es sich bei der persitentClass um eine Tochterklasse,
	 * dann wird in den Mutterklassen nach dem Generator gesucht.
	 * 
	 * @return IdentitifierGenerator-Instanz falls eine Generator-Annotation auf
	 * 		der Klasse, oder einer Mutterklasse gesetzt ist.
	 */
	private IdentifierGenerator findIdentifierGenerator(SessionFactoryImpl sessionFactoryImpl) {
		
		// Walks up the superclasses until a generator is found, skipping classes with a JOINED
		// @Inheritance. For example, C extends B extends A: C is checked first, then B, then A.
		Class c = persistentClass;
		IdentifierGenerator generator = sessionFactoryImpl.getIdentifierGenerator(c.getName());
		
		while (generator == null && c.getSuperclass() != null) {
			c = c.getSuperclass();
			
			boolean joinedInheritance = false;
			Annotation[] annotations = c.getAnnotations();
			for (Annotation ann : annotations) {
				if (ann.annotationType() == Inheritance.class
						&& ((Inheritance)ann).strategy() == InheritanceType.JOINED) {
					joinedInheritance = true;
					break;
				}
			}
			
			if (!joinedInheritance) {
				generator = sessionFactoryImpl.getIdentifierGenerator(c.getName());
			}
		}
		
		return generator;
	}

	@Override
	public boolean hasDependency(int tableIndex, BulkImporter other, int otherTableIndex) {

		// Within one importer, the entity table (index 0) always reports a dependency, while its
		// own join tables never depend on the entity table.
		if (other == this) {
			// Sind es sowieso abhängige Entitäten
			if (tableIndex == 0) {
				return true;
			}
			// Sind es sowieso abhängige Tabellen
			else if (otherTableIndex == 0) {
				return false;
			}
		}

		// Ist mein persistenzentityn in der TablesSet
		return other.getTableDependencies(otherTableIndex).contains(
				this.persistentClass);
	}

	@Override
	public boolean targetIsEmpty() {
		// Counts each table, filtered by its discriminator where one exists, and stops at the
		// first non-zero count. Only Integer and BigDecimal results are checked; any other result
		// type counts as empty.
		boolean empty = true;

		for (int i = 0; i < getTableCount(); i++) {
			String tableName = getTableName(i);
			String selectCount = "SELECT COUNT(*) FROM " + tableName;

			String descriminatorColumn = tableDescriminatorColumns.get(i);
			String descriminatorValue = tableDescriminatorValues.get(i);
			
			if (!(descriminatorColumn == null || descriminatorValue == null)) {
				
				selectCount += " WHERE " + descriminatorColumn + "='" + descriminatorValue + "'";
			}
			
			Query query = em.createNativeQuery(selectCount);
			Object o = query.getSingleResult();
			
			if (o instanceof Integer) {
				int count = (Integer) o;
				if (count != 0) {
					empty = false;
					break;
				}
			}
			else if (o instanceof BigDecimal) {
				BigDecimal count = (BigDecimal) o;
				if (count.intValue() != 0) {
					empty = false;
					break;
				}
			}
		}

		return empty;
	}

	public IdentityManager getIdentityManager() {
		return identityManager;
	}

	public void setIdentityManager(IdentityManager identityManager) {
		this.identityManager = identityManager;
	}
	
	/**
	 * When this is null, no key values are passed on and no switch to sequence mode happens.
	 */
	private IdentityManager identityManager = null;
}
