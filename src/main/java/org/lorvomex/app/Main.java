package org.lorvomex.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.lorvomex.framework.PluginService;

/**
 * Starts the plugins of a directory with a context carrying an answer, and stops them on Enter.
 */
public class Main
{
    /**
     * Start the plugin host.
     * @param args the plugin directory and the answer.
     * @throws IOException if standard input cannot be read.
     */
    public static void main( String[] args )
    throws IOException
    {
        if ( args.length < 2 )
        {
            System.out.println( "Usage: java -jar plugin-host.jar <plugin directory> <answer>" );
            return;
        }

        SimpleContext context = new SimpleContext( Integer.parseInt( args[ 1 ] ) );
        PluginService pluginService = new PluginService( new File( args[ 0 ] ), context );

        System.out.println( "Press Enter to stop the plugins." );
        new BufferedReader( new InputStreamReader( System.in ) ).readLine();
        pluginService.dispose();
    }
}
