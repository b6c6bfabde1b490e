/*
 * Lets an object record and report whether it was imported.
 */
package com.id.shared.app.persist;

public interface Importable {
	public void setImported(boolean isImported);
	public boolean isImported();
}
