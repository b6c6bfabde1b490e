package com.midaza.rt.util.scope;

/**
 *	represents scope of the databases root folder
 **/
public class DatabaseFolderScope extends Scope
{
	/**
	 *	Name used to create the root of all database folder scopes. The root scope is returned by {@link com.midaza.rt.util.scope.RootScope#get(String) RootScope.get(DatabaseFolderScope.ROOT_SCOPE_NAME)}.
	**/
	 public final static String ROOT_SCOPE_NAME = "databaseFolders";

	private Scope parent;
	private String name;
	
	/**
	 *	constructor
	 *
	 *	@param _parent the parent scope or direct ancestor
	**/
	public DatabaseFolderScope(DatabaseFolderScope _parent, String _name)
	{
		// Folder scopes may nest; a null parent makes this scope the top of getPath() and
		// getQualifiedName().
		parent = _parent;
		name = _name;
	};


	/**
	 *	constructor creating a scope with a root scope as direct ancestor
	 *
	 *	@param _name the name of this scope
	**/
	public DatabaseFolderScope(String _name)
	{
		// Hangs under the root named databaseFolders; every call gets the same RootScope instance.
		parent = RootScope.get(ROOT_SCOPE_NAME);
		name = _name;
	};
	
	
	/**
	 *	@return the name of this scope
     */
	public String getName()
	{
		return name;
	};
	
	
	/**
	 *	@return the parent or direct ancestor of this scope
	 */
	public Scope getParent()
	{
		return parent;
	};
}
