package com.midaza.rt.util.misc;

/** Used to recognize and then unwrap a wrapped delegate  */
public interface Wraplet {

    /** Returns the implementation object that is being decorated -
     * <b>EVERY</b> Wraplet (ie. decorator) must implement this method. */
    public Object getWrappee();

    /** How to equal two Wraplets? That decision should be up to the 
     * derived type, which knows all and sees all. */
    public boolean equals(Object wraplet);

}
