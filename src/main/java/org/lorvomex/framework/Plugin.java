package org.lorvomex.framework;

/**
 *	A <code>Plugin</code> represents a plugin.
 */
public interface Plugin
{
	/**
	 *	Start up the plugin.
	 *	@param pluginContext a <code>PluginContext</code> representing the context in which a <code>Plugin</code> is started.
	 */
	public void start( PluginContext pluginContext );

	/**
	 *	Stop the plugin.
	 */
	public void stop();
}
