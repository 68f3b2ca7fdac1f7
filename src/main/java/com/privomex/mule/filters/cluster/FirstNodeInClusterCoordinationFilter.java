/*
 * Mule filter that passes messages only on the node that the Hazelcast membership helper reports
 * as the cluster's first member; the message itself is never examined. setClusterInstance must be
 * called first, since it both stores the instance and hands it to the helper.
 */
package com.privomex.mule.filters.cluster;

import com.privomex.distcache.hazelcast.HazelcastClusterMembershipHelper;
import com.hazelcast.core.HazelcastInstance;

import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstNodeInClusterCoordinationFilter implements Filter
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
	public boolean accept(MuleMessage msg)
	{
		// Checked on every call rather than at setup, so a missing instance fails each message.
		if (clusterInstance == null)
		{
			throw new IllegalArgumentException("Filter is missing a required HazelcastInstance property.");
		}
		
		boolean firstMember = clusterMembershipHelper.isFirstMemberInHazelcastCluster();
		
		if (firstMember) 
			logger.info("FirstNodeInClusterCoordinationFilter detected this node is in first Hazelcast instance.");
		else
			logger.info("FirstNodeInClusterCoordinationFilter detected this node is NOT in first Hazelcast instance.");
		
		return firstMember;
	}

	public void setClusterInstance(HazelcastInstance clusterInstance)
	{
		this.clusterInstance = clusterInstance;
		// The helper keeps its own reference, so the two must be set together here.
		clusterMembershipHelper.setHazelcastInstance(clusterInstance);
	}
	
	public HazelcastInstance getClusterInstance()
	{
		return this.clusterInstance;
	}
}
