package com.privomex.distcache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.util.Set;

public class HazelcastClusterMembershipHelper {

	private HazelcastInstance hazelcastInstance = null;
	
	/**
	 * Indicates whether or not this member is the first one to join
	 * the cluster, or if it's another member.
	 * @return
	 */
	public boolean isFirstMemberInHazelcastCluster(){
		// setHazelcastInstance must be called first; both queries fail until it is.
		if(hazelcastInstance == null){
			throw new IllegalArgumentException("Hazelcast instance is null.");
		}
		Set<Member> members = hazelcastInstance.getCluster().getMembers();
		// Hazelcast orders the member set oldest first, so the first element is local only when
		// this node has been in the cluster longest.
		return members.iterator().next().localMember();
	}
	
	/**
	 * This method return the integer order in which this Member has joined the Hazelcast Cluster,
	 * where a return of 1 means that this member is the first one to join the the cluster.
	 * @return
	 */
	public int whatIsMyOrderInHazelcastCluster(){
		if(hazelcastInstance == null){
			throw new IllegalArgumentException("Hazelcast instance is null.");
		}
		Set<Member> members = hazelcastInstance.getCluster().getMembers();
		// Positions start at 1; 0 means the local member was not found in the set.
		int myOrder = 0;
		int counter = 0;
		for(Member member : members){
			counter++;
			if(member.localMember()){
				myOrder = counter;
				break;
			}
		}
		return myOrder;
	}

	/**
	 * @return the hazelcastInstance
	 */
	public HazelcastInstance getHazelcastInstance() {
		return hazelcastInstance;
	}

	/**
	 * @param hazelcastInstance the hazelcastInstance to set
	 */
	public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}
	
	
	
}
