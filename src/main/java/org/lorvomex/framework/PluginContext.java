package org.lorvomex.framework;

/**
 *	A PluginContext provides a context for the starting up of a plugin.
 */
public interface PluginContext
{
}
