/*
 * Tests the plugin host end to end by checking what PluginService, Main and the plugins print.
 * Each test sends System.out and System.err into byte buffers, and restores them afterwards along
 * with System.in, which one test replaces. Plugin directories are built in a temporary folder from
 * the built HelloWorld jar, from jars holding only a manifest that names a Plugin-Class, and from
 * non-jar files.
 */
package org.lorvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorvomex.framework.PluginContext;
import org.lorvomex.framework.PluginService;

/**
 * Tests of the plugin host through PluginService and Main, with the HelloWorld jar that the build puts in target/plugins.
 */
public class PluginServiceTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The captured output buffers; mOut is reset partway through one test so that later checks see
     * only what was printed after the reset.
     */
    private ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private ByteArrayOutputStream mErr = new ByteArrayOutputStream();
    private PrintStream mSystemOut = System.out;
    private PrintStream mSystemErr = System.err;
    private InputStream mSystemIn = System.in;

    @Before
    public void captureOutput()
    {
        System.setOut( new PrintStream( mOut, true ) );
        System.setErr( new PrintStream( mErr, true ) );
    }

    @After
    public void restoreStreams()
    {
        System.setOut( mSystemOut );
        System.setErr( mSystemErr );
        System.setIn( mSystemIn );
    }

    @Test
    public void startsPluginsSkipsIncompatibleOnesAndStopsTheStarted() throws Exception
    {
        // The plugin's loader asks its parent first, so under surefire the class itself may come from target/classes.
        JarFile jarFile = new JarFile( HELLO_WORLD_JAR );
        assertTrue( jarFile.getEntry( "org/lorvomex/plugin/HelloWorldPlugin.class" ) != null );
        jarFile.close();

        File directory = mFolder.newFolder();
        Files.copy( HELLO_WORLD_JAR.toPath(), new File( directory, "hello.jar" ).toPath() );
        // This jar has no class entries and names a class that loads but is not a plugin, so the
        // service must report the incompatible-class error below and carry on with the other
        // files.
        writeJar( new File( directory, "other.jar" ), "org.lorvomex.app.SimpleContext" );
        // A non-jar file, which plugin discovery must skip.
        new File( directory, "notes.txt" ).createNewFile();

        PluginService pluginService = new PluginService( directory, new SimpleContext( 42 ) );
        assertTrue( mOut.toString().contains( "Hello World: plugin started." ) );
        assertTrue( mOut.toString().contains( "The answer is 42" ) );
        assertTrue( mErr.toString().contains( "Error loading plugin: The plugin class is not compatible." ) );

        // Clearing the buffer lets the exact match below prove that dispose stops only the one
        // plugin that started.
        mOut.reset();
        pluginService.dispose();
        assertEquals( "Goodbye World: plugin stopped." + System.lineSeparator(), mOut.toString() );
    }

    @Test
    public void discoversJarsInAnyCaseOnly() throws Exception
    {
        // Three names end in .jar in some letter case; d.txt and e.jar.bak do not, so the expected
        // count is 3.
        String[] names = { "a.jar", "b.JAR", "c.Jar", "d.txt", "e.jar.bak" };
        for ( int i = 0; i < names.length; i++ )
        {
            mFolder.newFile( names[ i ] );
        }

        assertEquals( 3, PluginService.discoverPlugins( mFolder.getRoot() ).length );
    }

    @Test
    public void createPluginReportsAClassTheJarLacks() throws Exception
    {
        File jar = mFolder.newFile( "empty.jar" );
        // The jar holds only a manifest, so the class it names cannot be found.
        writeJar( jar, "org.lorvomex.plugin.Missing" );
        try
        {
            PluginService.createPlugin( "org.lorvomex.plugin.Missing", jar );
            // AssertionError is not a RuntimeException, so it escapes the catch and fails the
            // test.
            throw new AssertionError( "no exception" );
        }
        catch( RuntimeException e )
        {
            assertEquals( "Class not found org.lorvomex.plugin.Missing", e.getMessage() );
        }
    }

    @Test
    public void skipsAPluginThatFailsToStart()
    {
        // A bare PluginContext instead of a SimpleContext makes the HelloWorld plugin fail to
        // start; since it never started, dispose must not print its goodbye.
        PluginService pluginService = new PluginService( HELLO_WORLD_JAR.getParentFile(), new PluginContext() {} );
        assertTrue( mErr.toString().contains( "Error loading plugin" ) );

        pluginService.dispose();
        assertTrue( !mOut.toString().contains( "Goodbye World" ) );
    }

    @Test
    public void mainStartsAndStopsThePlugins() throws Exception
    {
        // With fewer than two arguments, main prints the usage line and returns before reading
        // standard input.
        Main.main( new String[ 0 ] );
        assertTrue( mOut.toString().startsWith( "Usage:" ) );

        // Empty input makes readLine return at once, so main goes straight to dispose without
        // waiting for Enter.
        System.setIn( new ByteArrayInputStream( new byte[ 0 ] ) );
        Main.main( new String[] { HELLO_WORLD_JAR.getParent(), "7" } );
        String out = mOut.toString();
        assertTrue( out.contains( "Hello World: plugin started." ) );
        assertTrue( out.contains( "The answer is 7" ) );
        // The goodbye must come after the answer, which shows the plugins were stopped after they
        // started.
        assertTrue( out.indexOf( "Goodbye World: plugin stopped." ) > out.indexOf( "The answer is 7" ) );
    }

    private static void writeJar( File file, String pluginClass ) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put( Attributes.Name.MANIFEST_VERSION, "1.0" );
        manifest.getMainAttributes().putValue( "Plugin-Class", pluginClass );
        // Closing the stream right after opening it writes a jar that holds only the manifest.
        new JarOutputStream( new FileOutputStream( file ), manifest ).close();
    }

    /**
     * A relative path, resolved against the working directory in which the tests run.
     */
    private static final File HELLO_WORLD_JAR = new File( "target/plugins/plugin-host-hello-world.jar" );
}
