package com.privomex.mule.filters.cluster.file;

import com.privomex.distcache.hazelcast.HazelcastClusterMembershipHelper;
import com.privomex.mule.filters.cluster.FirstNodeInClusterCoordinationFilter;
import com.hazelcast.core.HazelcastInstance;

import org.mule.transport.file.filters.FilenameRegexFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link FilenameRegexFilter} that only accepts files on the first member of a
 * Hazelcast cluster; on every other node it rejects all files. Every node that
 * loads this filter must have a Hazelcast instance set.
 * 
 * Simple spring configuration:
 * 
 *<pre>{@code

<bean name="firstNodeInClusterFileFilter" 
	class="com.privomex.mule.filters.cluster.file.FirstNodeInClusterFilenameRegexFilter">
	<property name="clusterInstance" ref="hzInstance"/>
	<property name="pattern" value="(.*)\.txt"/>
</bean>
	
}</pre>
 */
public class FirstNodeInClusterFilenameRegexFilter extends FilenameRegexFilter
{
	/**
	 * Note that this should never be used in Mule application component
	 * scope for DI. It is for internal use only!
	 */
	private HazelcastClusterMembershipHelper clusterMembershipHelper =
			new HazelcastClusterMembershipHelper();
	
	private HazelcastInstance clusterInstance;

	protected static Logger logger = LoggerFactory.getLogger(FirstNodeInClusterCoordinationFilter.class);

	@Override
	public boolean accept(Object object)
	{
		boolean firstMember = false;
		// A missing instance throws instead of rejecting, so a misconfigured node cannot go
		// unnoticed and skip every file.
		if (clusterInstance == null)
		{
			throw new IllegalArgumentException("Filter is missing a required HazelcastInstance property.");
		}
		
		// Delegate to super if this is the first member...
		firstMember = clusterMembershipHelper.isFirstMemberInHazelcastCluster();
		
		if (firstMember) 
			logger.info("FirstNodeInClusterCoordinationFilter detected this node is in first Hazelcast instance.");
		else
			logger.info("FirstNodeInClusterCoordinationFilter detected this node is NOT in first Hazelcast instance.");
		
		
		// The filename pattern is only applied on the first member; on other nodes it is never
		// consulted.
		if (firstMember)
		{
			return super.accept(object);
		}
		else
		{
			return false;
		}
		
	}

	public void setClusterInstance(HazelcastInstance clusterInstance)
	{
		this.clusterInstance = clusterInstance;
		// Keeps the helper on the same instance as the field, since accept checks the field but
		// asks the helper.
		clusterMembershipHelper.setHazelcastInstance(clusterInstance);
	}
	
	public HazelcastInstance getClusterInstance()
	{
		return this.clusterInstance;
	}
}
