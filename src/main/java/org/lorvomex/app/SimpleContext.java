package org.lorvomex.app;

import org.lorvomex.framework.PluginContext;

public class SimpleContext implements PluginContext
{
    private int mAnswer;
    
    /**
     * Package-private, so only code in org.lorvomex.app can create a context.
     */
    SimpleContext( int answer )
    {
        mAnswer = answer;
    }
    
    public int getAnswer()
    {
        return mAnswer;
    }
}
