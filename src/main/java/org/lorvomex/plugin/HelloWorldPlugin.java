/*
 * Prints a greeting with the context's answer when started and a farewell when stopped, so it
 * needs a SimpleContext to start.
 */
package org.lorvomex.plugin;

import org.lorvomex.app.SimpleContext;
import org.lorvomex.framework.Plugin;
import org.lorvomex.framework.PluginContext;

/**
 *	HelloWorld plugin object.
 */
public class HelloWorldPlugin implements Plugin
{
	public void start( PluginContext pluginContext )
	{
		// Any other PluginContext throws ClassCastException here, which PluginService catches, so
		// the plugin is never added to its list.
		SimpleContext context = (SimpleContext)pluginContext;
		System.out.println( "Hello World: plugin started." );
		System.out.println( "\tThe answer is " + context.getAnswer() );
	}

	public void stop()
	{
		System.out.println( "Goodbye World: plugin stopped." );
	}
}
