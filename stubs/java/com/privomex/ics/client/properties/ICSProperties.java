/*
 * Stand-in for the configuration-service client, which is not served anywhere. It is a
 * Properties object holding the values of ics.properties on the classpath.
 */
package com.privomex.ics.client.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ICSProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    public static final String RESOURCE = "ics.properties";

    public ICSProperties()
    {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(RESOURCE);
        try
        {
            if (in != null)
            {
                load(in);
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not read " + RESOURCE, e);
        }
    }
}
