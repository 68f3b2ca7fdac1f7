/*
 * Stand-in for Mule 3.2.1's own org.mule.config.pool.ThreadPoolFactory, whose newInstance() goes
 * through javax.imageio's ServiceRegistry and is refused on Java 9 and later, so that no
 * MuleContext could be built. Same members; the provider named in
 * META-INF/services/org.mule.config.pool.ThreadPoolFactory is found with java.util.ServiceLoader.
 * Compiled ahead of mule-core, so this class is the one loaded.
 */
package org.mule.config.pool;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.ThreadPoolExecutor;

import org.mule.api.MuleContext;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;

public abstract class ThreadPoolFactory implements MuleContextAware
{
    protected MuleContext muleContext;

    public static ThreadPoolFactory newInstance()
    {
        Iterator<ThreadPoolFactory> providers = ServiceLoader.load(ThreadPoolFactory.class,
            ThreadPoolFactory.class.getClassLoader()).iterator();
        if (!providers.hasNext())
        {
            throw new IllegalStateException("No " + ThreadPoolFactory.class.getName() + " provider found");
        }
        return providers.next();
    }

    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    public abstract ThreadPoolExecutor createPool(String name, ThreadingProfile tp);
}
