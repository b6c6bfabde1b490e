package com.id.shared.gui.misc;

/**
 * Listens to the progress of a long task such as a maintenance run (MaintainInterface).
 */
public interface ProgressListener
{
}
