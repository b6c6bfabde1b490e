/*
 * Reads every row of one mapped table as an iterator of Object arrays. It uses the table, column,
 * type, discriminator and primary-key lists filled by the parent constructor. A native SQL select
 * is built for the table index and run through the Hibernate session as a forward-only, read-only
 * scroll. The returned iterator streams rows from that cursor.
 */
package com.id.persistence.bulk;

import com.id.persistence.JPAUtils;
import com.id.persistence.PersistenceConst;

import java.util.Iterator;

import javax.persistence.EntityManager;

import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.ejb.HibernateEntityManager;

/**
 * Export bulk data jpa specific. {@link BulkExporter}
 */
public class JpaBulkExporter extends JpaBulkEntityInfo implements BulkExporter {

	/**
	 * Constructor
	 * 
	 * @param persistentClass
	 * @param em
	 */
	public JpaBulkExporter(Class persistentClass, EntityManager em) {
		super(persistentClass, em);
	}

	/**
	 * 
	 * @see BulkExporter
	 */
	@Override
	public Iterator<Object[]> getData(int tableIndex) {
		
		final StringBuilder qs = new StringBuilder(1000);
			
		// Both values are set only for entity tables found through a discriminator; all other
		// tables store null for each.
		String descriminatorColumn = tableDescriminatorColumns.get(tableIndex);
		String descriminatorValue = tableDescriminatorValues.get(tableIndex);
		
		qs.append("select ");
		for (int i = 0; i < fieldNames.get(tableIndex).size(); ++i) {
			// String columns of the entity table are cast as long varchars
			if (getDatabaseType() == PersistenceConst.DATABASE_DERBY) {
				// Only String columns of the entity table, index 0, are cast on Derby; join and
				// collection tables are always selected as plain names.
				if ((fieldTypes.get(tableIndex).get(i) == String.class)
						&& (tableIndex == 0)) {
					qs.append("cast(");
					qs.append(fieldNames.get(tableIndex).get(i));
					qs.append(" as long varchar)");
				}
				else {
					qs.append(fieldNames.get(tableIndex).get(i));
				}
			}
			else {
				qs.append(fieldNames.get(tableIndex).get(i));
			}
			if (i < fieldNames.get(tableIndex).size() - 1)
				qs.append(",");
		}
		
		Object parameter = null;
		// Example: on Derby, table ORDERS with Long ID as primary key and String NAME gives
		// "select ID,cast(NAME as long varchar) from ORDERS order by ID".
		qs.append(" from " + tableNames.get(tableIndex));
		if (!(descriminatorColumn == null || descriminatorValue == null)) {
			// The discriminator value is written into the SQL as a quoted literal, not bound as a
			// parameter.
			qs.append(String.format(" where %s = '%s'", descriminatorColumn, descriminatorValue));
		}
		
		// sort by primary key for a deterministic import order
		if (primaryKeyField != null && tableIndex == 0) {
			qs.append(" order by " + primaryKeyField);
		}

		logger.info(qs.toString());

		Query query = em.unwrap(HibernateEntityManager.class).getSession()
				.createSQLQuery(qs.toString());
		
		if (query == null) {
			throw new IllegalStateException(String.format("Kann keine Query für Tabellentyp '%d' erzeugen.", 
					tableTypes.get(tableIndex)));
		}

		// Fetching 1000 rows at a time through a forward-only cursor streams the table instead of
		// loading it at once.
		query.setFetchSize(1000);
		query.setReadOnly(true);
		final ScrollableResults entities = query.scroll(ScrollMode.FORWARD_ONLY);
		
		return new Iterator<Object[]>() {

			Object[] oc = null;

			boolean closed = false;

			@Override
			public boolean hasNext() {
				if (closed) {
					return false;
				}
				// Advancing happens here, so callers must call hasNext once before each next; next
				// only reads the current row.
				boolean more = entities.next();
				if (!more) {
					entities.close();
					closed = true;
				}
				return more;
			}

			@Override
			public Object[] next() {

				Object o = entities.get();
				
				// read each field
				Object[] os;
				// A select with several columns yields an array per row; a single column yields
				// the bare value.
				if (o instanceof Object[]) {
					Object[] currentRow = (Object[])o;
					os = new Object[currentRow.length];
					for (int i = 0; i < currentRow.length; ++i) {
						// scalars
						Object v = currentRow[i];
						Class fType = fieldTypes.get(tableIndex).get(i);
						
						if (v != null) {
							os[i] = v;
						}
						else {
							os[i] = null;
						}
					}
				}
				else {
					os = new Object[1];
					Class fType = fieldTypes.get(tableIndex).get(0);
					
					if (o != null) {
						// A single column typed as an entity is exported as that entity's id
						// value.
						if (JPAUtils.isEntity(fType)) {
							os[0] = JPAUtils.getIdValue(o);
						}
						else {
							os[0] = o;
						}
					}
					else {
						os = new Object[]{null};
					}
				}
				
				return os;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
