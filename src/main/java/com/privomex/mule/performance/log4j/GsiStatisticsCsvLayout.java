package com.privomex.mule.performance.log4j;

import org.perf4j.log4j.StatisticsCsvLayout;

/**
 * Component log4j layout for the CSV output in logs
 */
public class GsiStatisticsCsvLayout extends StatisticsCsvLayout
{
    public static final String FORMAT_STRING =
            "tag,start,stop,mean,min,max,stddev,count,fast,med,slow,timeout";

    @Override
    public void activateOptions()
    {
        // The formatter is rebuilt on each activation so the pivot setting and the twelve fixed
        // columns above both take effect.
        csvFormatter = new GsiGroupedTimingStatisticsCsvFormatter(isPivot(), FORMAT_STRING);
    }
}
