package com.midaza.jdo.safety;

/**
 * Supplies the files of a shadow database. The backends of this runtime do not support shadow
 * databases and refuse to enable one, so nothing is asked of it yet.
 */
public interface ShadowFileFactory {
}
