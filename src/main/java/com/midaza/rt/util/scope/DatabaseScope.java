package com.midaza.rt.util.scope;

/**
 *	represents the scope of a database.
**/
public final class DatabaseScope extends Scope
{
	/**
	 *	Name used to create the root of all database scopes. The root scope is returned by {@link com.midaza.rt.util.scope.RootScope#get(String) RootScope.get(DatabaseScope.ROOT_SCOPE_NAME)}.
	**/
	 public final static String ROOT_SCOPE_NAME = "databases";

	private Scope parent;
	private String name;

	
	/**
	 *	constructor
	 *
	 *	@param _parent the parent scope or direct ancestor
	**/
	public DatabaseScope(DatabaseFolderScope _parent, String _name)
	{
		// The parent must be a folder scope; a null parent ends the path at this scope.
		parent = _parent;
		name = _name;
	};

	
	/**
	 *	constructor creating a scope with a root scope as direct ancestor
	 *
	 *	@param _name the name of this scope
	**/
	public DatabaseScope(String _name)
	{
		// The parent is the single root scope named databases, shared by all such scopes.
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
