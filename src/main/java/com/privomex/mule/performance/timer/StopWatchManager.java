/*
 * Tracks named StopWatches in two views, by deployment and by organization, with every timer kept
 * in one map under root + "." + timer name. Callers add a timer, may set its status, then get it,
 * and remove drops the entry. The get call rewrites the StopWatch tag from several sources: the
 * context values copied in the constructor, the category, name and partner id set through setters,
 * and the current status. Setters and status must therefore be called before get to appear in the
 * tag.
 */
package com.privomex.mule.performance.timer;

import com.privomex.mule.performance.transformers.PerfLogStatus;
import com.privomex.mule.performance.transformers.PerformanceLoggingContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.perf4j.StopWatch;

/**
 * Keeps the StopWatches of a request and builds their tags.
 * 
 * Segments that must not be rolled up are joined with "+"; the status is appended after a ".", so rollup
 * statistics also produce an event for the tag without its status.
 *  
 * By deployment:
 * ROOT+SERVICE_NAME+TIMER_NAME+TRANSACTION_CATEGORY+TRANSACTION_NAME+REGION+DATACENTER+HOSTNAME.STATUS
 * 
 * By organization:
 * ROOT+SERVICE_NAME+TIMER_NAME+TRANSACTION_CATEGORY+TRANSACTION_NAME+PARTNER_ID.STATUS
 * 
 * TRANSACTION_NAME (and its "+") is left out when it is blank.
 */
public class StopWatchManager implements Serializable
{
	/**
	 * Used only to warn when a status is set on a timer that is not in the map.
	 */
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Grouped statistics roll a tag up at each '.', so ending a tag with ".OK" also counts the
	 * sample under the tag without its status; a '.' inside the root, service name or any other
	 * segment adds further rollup tags.
	 */
	public static final String ROLLUP_DELIM = ".";
    public static final String NON_ROLLUP_DELIM = "+";
    public static final String ROLLUP_DELIM_REGEX = "\\.";
    public static final String NON_ROLLUP_DELIM_REGEX = "\\+";

    /**
     * These defaults are replaced in the constructor by the context's values, even when those are
     * null.
     */
    public String byDeploymentRoot = PerformanceLoggingContext.DEFAULT_BY_DEPLOYMENT_ROOT_NODE;
    public String byOrganizationRoot = PerformanceLoggingContext.DEFAULT_BY_ORG_ROOT_NODE;

	/**
	 * Starting value of the category, name and partner-id segments; because it is not blank, the
	 * transaction name segment reads UNKNOWN until it is set blank.
	 */
	public static final String STRING_VALUE_NOT_SET = "UNKNOWN";

	private String region;

	private String dataCenter;
	private String hostname;

	private String serviceName;

	// Contains the StopWatches (with their status) by "ROOT.TIMER_NAME"
	private Map<String, PerfLogStatus> timerMap = new HashMap<String, PerfLogStatus>();

	/**
	 * Context values are copied once here; later changes to the context do not reach this manager.
	 */
	public StopWatchManager(PerformanceLoggingContext ctx) {
	    if (ctx == null)
	        throw new IllegalArgumentException("Context must be configured!");

        region = ctx.getRegion();
        dataCenter = ctx.getDataCenter();
        hostname = ctx.getHostName();
        serviceName = ctx.getServiceName();

        byDeploymentRoot = ctx.getRootNodeOfStatsByDeployment();
        byOrganizationRoot = ctx.getRootNodeOfStatsByOrganization();
    }

	public int size() {
		return timerMap.size();
	}

	/**
	 * put replaces any timer of the same name, discarding its StopWatch and status; perf4j starts
	 * a StopWatch when it is constructed.
	 */
	public void addNewByDeploymentStopWatch(String timerName) {

		timerMap.put(byDeploymentMapKey(timerName), new PerfLogStatus(new StopWatch()));
	}
	
	/**
	 * An unknown timer name only logs a warning; nothing is thrown.
	 */
	public void setByDeploymentStopWatchStatus(String timerName, String status) {
		setTimerStatus(status, byDeploymentMapKey(timerName));
	}
	
	/**
	 * Returns null for a blank name or an unknown timer; each call overwrites the tag, so it
	 * reflects the status and fields at the latest get.
	 */
	public StopWatch getByDeploymentStopWatch(String timerName) {
        StopWatch ret = null;
        PerfLogStatus perfLogStatus;

        if (StringUtils.isNotBlank(timerName)) {
            perfLogStatus = timerMap.get(byDeploymentMapKey(timerName));

            if (perfLogStatus != null) {
                ret = perfLogStatus.getStopWatch();

                if (ret != null) {
                    ret.setTag( buildByDeploymentTag(timerName, perfLogStatus) );
                }
            }
        }
        
        return ret;
    }
	
    public void removeByDeploymentStopWatch(String timerName) {
        timerMap.remove(byDeploymentMapKey(timerName));
    }

    /**
     * For root D, service svc, timer t, category and name UNKNOWN, region r, data center dc, host
     * h and status OK, the tag is D+svc+t+UNKNOWN+UNKNOWN+r+dc+h.OK, which also rolls up to the
     * same tag without ".OK".
     */
    private String buildByDeploymentTag(String timerName, PerfLogStatus perfLogStatus) {
    	// Only the status is separated by the rollup delimiter, so the tag is also counted without it
        
    	StringBuilder newTagBuilder = new StringBuilder(byDeploymentRoot);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(serviceName);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(timerName);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(getTransactionCategory());
    	// isNotBlank rejects null, empty and whitespace-only names, which drops the segment
    	// together with its "+".
    	if (StringUtils.isNotBlank(getTransactionName())) {
    		newTagBuilder.append(NON_ROLLUP_DELIM).append(getTransactionName());
    	}
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(region);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(dataCenter);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(hostname);
    	newTagBuilder.append(ROLLUP_DELIM).append(perfLogStatus.getStatus());
    	
    	return newTagBuilder.toString();
    }
    
    /**
     * If both roots are equal, a by-deployment and a by-organization timer of the same name share
     * this key and overwrite each other.
     */
    private String byDeploymentMapKey(String timerName) {
    	return byDeploymentRoot + ROLLUP_DELIM + timerName;
    }

	
	// BY ORGANIZATION
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public void addNewByStoreIdStopWatch(String timerName) {

		timerMap.put(byStoreIdMapKey(timerName), new PerfLogStatus(new StopWatch()));
	}
	
	public void setByStoreIdStopWatchStatus(String timerName, String status) {
		setTimerStatus(status, byStoreIdMapKey(timerName));
	}
	
	private void setTimerStatus(String status, String timerMapKey) {
		PerfLogStatus perfLogStatus = timerMap.get(timerMapKey);

		if (perfLogStatus != null) {
			perfLogStatus.setStatus(status);
		}
		else {
			logger.warn("setTimerStatus: no timer found at " +timerMapKey);
		}
	}
	
	public StopWatch getByStoreIdStopWatch(String timerName) {
		StopWatch ret = null;
		PerfLogStatus perfLogStatus;

		if (StringUtils.isNotBlank(timerName)) {
			perfLogStatus = timerMap.get(byStoreIdMapKey(timerName));

			if (perfLogStatus != null) {
				ret = perfLogStatus.getStopWatch();

				if (ret != null) {
					ret.setTag( buildByStoreIdTag(timerName, perfLogStatus) );
				}
			}
		}
		
		return ret;
	}
	
	public void removeByStoreIdStopWatch(String timerName) {
        timerMap.remove(byStoreIdMapKey(timerName));
    }
	
    private String byStoreIdMapKey(String timerName) {
    	return byOrganizationRoot + ROLLUP_DELIM + timerName;
    }
    
    /**
     * With root O, partner p1, transaction name set blank and the other values as above, the tag
     * is O+svc+t+UNKNOWN+p1.OK.
     */
    private String buildByStoreIdTag(String timerName, PerfLogStatus perfLogStatus) {
    	StringBuilder newTagBuilder = new StringBuilder(byOrganizationRoot);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(serviceName);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(timerName);
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(getTransactionCategory());
    	if (StringUtils.isNotBlank(getTransactionName())) {
    		newTagBuilder.append(NON_ROLLUP_DELIM).append(getTransactionName());
    	}
    	newTagBuilder.append(NON_ROLLUP_DELIM).append(getPartnerId());
    	newTagBuilder.append(ROLLUP_DELIM).append(perfLogStatus.getStatus());
    	
    	return newTagBuilder.toString();
    }


    public String getByDeploymentRoot() {
        return byDeploymentRoot;
    }

    public String getByOrganizationRoot() {
        return byOrganizationRoot;
    }


	/**
	 * Transaction category segment of the tags.
	 */
    private String transactionCategory = STRING_VALUE_NOT_SET;

    /**
     * This is used to display the service or resource name that is being timed; left out of the tags when blank.
     */
    private String transactionName = STRING_VALUE_NOT_SET;

    private String partnerId = STRING_VALUE_NOT_SET;

	/**
	 * Read each time a tag is built, so a change affects the next get of any timer in both views.
	 */
	public String getTransactionCategory() {
		return transactionCategory;
	}

	public void setTransactionCategory(String transactionCategory) {
		this.transactionCategory = transactionCategory;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

}
