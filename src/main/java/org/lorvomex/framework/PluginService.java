package org.lorvomex.framework;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 *	Service operations for plugins.
 */
public class PluginService
{
	/**
	 *	Initialize the Plugin service.
	 *	@param pluginDirectory   the name of a <code>File</code> representing the directory
	 * 							 from which plugins will be discovered.
	 *	@param pluginContext 	 a <code>PluginContext</code> representing the context in which a <code>Plugin</code> is started.
	 */
	public PluginService( File pluginDirectory, PluginContext pluginContext )
	{
		File[] pluginFiles = discoverPlugins( pluginDirectory );
		mPlugins = new LinkedList();

		for ( int i = 0; i < pluginFiles.length; i++ )
		{
			// Each jar is handled on its own, so one failing plugin is reported and skipped while
			// the rest still load.
			try
			{
				File pluginFile = pluginFiles[ i ];
				String className = extractPluginClassName( pluginFile );
				Plugin plugin = createPlugin( className, pluginFile );
				plugin.start( pluginContext );
				// Added only after start returns, so dispose stops only plugins that started.
				mPlugins.add( plugin );
			}
			catch( Exception ex )
			{
				System.err.println( "Error loading plugin: " + ex.getMessage() );
				ex.printStackTrace();
			}
		}
	}

	/**
	 *	Dispose of the Plugin service. Stops all plugins and disassociates them.
	 */
	public void dispose()
	{
		for ( Iterator iter = mPlugins.iterator(); iter.hasNext(); )
		{
			Plugin plugin = (Plugin)iter.next();
			plugin.stop();
		}

		mPlugins.clear();
		mPlugins = null;
	}

	/**
	 *	Discover the <code>File</code>s representing plugins found in the given directory.
	 *	@param pluginDirectory a <code>File</code> representing a plugins directory.
	 *	@return an array of <code>File</code>s representing plugins; empty if the directory cannot be listed.
	 */
	public static File[] discoverPlugins( File pluginDirectory )
	{
		File[] pluginFiles = pluginDirectory.listFiles( new JarFilter() );

		if ( pluginFiles == null )
		{
			System.err.println( "Error discovering plugins: cannot list the directory " + pluginDirectory );
			return new File[ 0 ];
		}

		return pluginFiles;
	}

	/**
	 *	Load the named class from the given plugin file and create an instance of it.
	 *	@param className the name of the plugin class.
	 *	@param pluginFile a <code>File</code> representing the plugin jar.
	 *	@return a new <code>Plugin</code> instance.
	 */
	public static Plugin createPlugin( String className, File pluginFile )
	throws RuntimeException
	{
		try
		{
			URL[] urls = new URL[] { pluginFile.toURL() };
			// Each jar gets its own class loader whose parent is the system loader, so Plugin
			// resolves to the framework's own interface.
			URLClassLoader pluginClassLoader = new URLClassLoader( urls );
			Class pluginClass = pluginClassLoader.loadClass( className );

			int modifiers = pluginClass.getModifiers();

			// Checked before newInstance so an unsuitable class is rejected without running its
			// constructor.
			if ( Modifier.isAbstract( modifiers ) ||
				 Modifier.isInterface( modifiers ) ||
				 !Plugin.class.isAssignableFrom( pluginClass ) )
			{
				throw new RuntimeException( "The plugin class is not compatible." );
			}

			// Needs an accessible no-argument constructor; otherwise the reflective exceptions
			// below are wrapped as RuntimeException.
			return (Plugin)pluginClass.newInstance();
		}
		catch( MalformedURLException e )
		{
			throw new RuntimeException( "Error in filename " + pluginFile.toString(), e );
		}
		catch( ClassNotFoundException e )
		{
			throw new RuntimeException( "Class not found " + className, e );
		}
		catch( InstantiationException e )
		{
			throw new RuntimeException( "Error instantiating " + className, e );
		}
		catch( IllegalAccessException e )
		{
			throw new RuntimeException( "Illegal access to " + className, e );
		}
	}


	/**
	 *	Extract from the given 'plugin' <code>File</code> the name of the plugin class.
	 *	@param file a <code>File</code> representing the plugin jar.
	 *	@return the value of the manifest's plugin class attribute.
	 */
	public static String extractPluginClassName( File file )
	throws IOException
	{
		JarFile jarFile = new JarFile( file );

		try
		{
			Manifest manifest = jarFile.getManifest();
			Attributes attribs = manifest.getMainAttributes();
			// The manifest's main attribute named Plugin-Class gives the fully qualified plugin
			// class.
			return attribs.getValue( PLUGIN_CLASS_KEY );
		}
		finally
		{
			// Closed even when reading fails; the class is loaded later through a separate URL
			// class loader.
			jarFile.close();
		}
	}

	private static final String PLUGIN_CLASS_KEY = "Plugin-Class";

	private List mPlugins;

	/**
	 *	A class implementing the <code>FileFilter</code> interface.
	 *	It accepts files ending in '.jar'.
	 */
	private static class JarFilter implements FileFilter
	{
		JarFilter()
		{
		}

		public boolean accept( File file )
		{
			// Upper-cased first, so .jar, .JAR and .Jar all match.
			return file.toString().toUpperCase().endsWith( JAR_EXTENSION );
		}

		private static final String JAR_EXTENSION = ".JAR";
	}
}
