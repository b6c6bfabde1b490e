package com.midaza.rt.jdoql.variables;

import com.midaza.rt.jdoql.types.Type;

import java.io.Serializable;

/**
 * Represents a variable in the query.
 */
public class Variable implements Serializable
{
    /**
     * The scope type.
     */
    protected boolean scopeCollection = false,
                      scopeExtent     = false;
    
    /**
     * The name of the variable.
     */
    protected String name;
    
    /**
     * The value of the variable.
     */
    protected Object value;
    
    /**
     * The type of the variable.
     */
    protected Type type;
    
    /**
     * The type name of the variable.
     */
    protected String typename;

    /**
     * Constructs a variable instance for the provided type name and name.
     *
     * @param typename a <code>String</code> representing the variable type name.
     * @param name a <code>String</code> representing the variable name.
     */
    public Variable(String typename, String name)
    {
        // Only the type name and name are set here; type and value stay null and both scope flags
        // stay false until set.
        this.typename = typename;
        this.name = name;
    }

    /**
     * Compares this <code>Object</code> to the specified
     * <code>Object</code>.
     * 
     * @param o the <code>Object</code> to compare this one with.
     *
     * @return a <code>boolean</code> value determining if the
     * specified <code>Object</code> is "equal" to this one.
     */
    @Override
    public boolean equals(Object o)
    {
        // Equal when name, type name and value all match, with two nulls counting as a match; the
        // resolved type and the scope flags are not compared.
        return (o != null && o instanceof Variable) ?
                (((Variable)o).getName() == name || (((Variable)o).getName() != null && ((Variable)o).getName().equals(name))) &&
                (((Variable)o).getTypeName() == typename || (((Variable)o).getTypeName() != null && ((Variable)o).getTypeName().equals(typename))) &&
                (((Variable)o).getValue() == value || (((Variable)o).getValue() != null && ((Variable)o).getValue().equals(value))) : false;
    }

    /**
     * Returns a hash code consistent with {@link #equals(Object)}.
     *
     * @return an <code>int</code> hash code built from name, type name and value.
     */
    @Override
    public int hashCode()
    {
        int result = (name != null) ? name.hashCode() : 0;
        result = 31 * result + ((typename != null) ? typename.hashCode() : 0);
        result = 31 * result + ((value != null) ? value.hashCode() : 0);
        return result;
    }

    /**
     * Returns the variable name.
     *
     * @return a <code>String</code> value - the variable name.
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns the variable type.
     *
     * @return a <code>Type</code> value - the variable type.
     */
    public Type getType()
    {
        return type;
    }
    
    /**
     * Returns the variable type name.
     *
     * @return a <code>String</code> value - the variable type name.
     */
    public String getTypeName()
    {
        return typename;
    }

    /**
     * Returns the variable value.
     *
     * @return an <code>Object</code> value - the variable value.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Tests whether or not the variable's scope is collection.
     *
     * @return <code>true</code> if collection.
     */
    public boolean isScopeCollection()
    {
        return scopeCollection;
    }

    /**
     * Tests whether or not the variable's scope is extent.
     *
     * @return <code>true</code> if extent.
     */
    public boolean isScopeExtent()
    {
        return scopeExtent;
    }

    /**
     * Sets the variable scope as collection.
     */
    public void markScopeCollection()
    {
        // The scope marks only ever go from false to true; nothing clears them, and both may be
        // set on one variable.
        scopeCollection = true;
    }

    /**
     * Sets the variable scope as extent.
     */
    public void markScopeExtent()
    {
        scopeExtent = true;
    }

    /**
     * Sets the variable type.
     *
     * @param type the variable type.
     */
    public void setType(Type type)
    {
        // The resolved type and the type name are kept separately; setting one leaves the other
        // unchanged.
        this.type = type;
    }

    /**
     * Sets the variable type name.
     *
     * @param typename the variable type name.
     */
    public void setTypeName(String typename)
    {
        this.typename = typename;
    }

    /**
     * Sets the variable value.
     *
     * @param value the variable value.
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return a string representation of this object.
     */
    @Override
    public String toString()
    {
        // Prints the resolved type, not the type name, so a variable whose type is not yet set
        // shows "Type: null".
        return new StringBuffer("Variable(Name: ")
                    .append(name)
                    .append(", Type: ")
                    .append(type)
                    .append(", Value: ")
                    .append(value)
                    .append(")")
                    .toString();
    }
}
