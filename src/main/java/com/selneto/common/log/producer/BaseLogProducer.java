/*
 * Logging contract: each level takes the object logged and a description; only the two ERROR forms
 * take a priority, and one of them also takes a Throwable.
 */
package com.selneto.common.log.producer;

import com.selneto.common.log.entity.LogDetails;

public interface BaseLogProducer {

	public void error(LogDetails.Priority priority, Object obj, String desc);

	public void error(LogDetails.Priority priority, Object obj, String desc, Throwable t);
	
	public void warning(Object obj, String desc);

	public void info(Object obj, String desc);

	public void debug(Object obj, String desc);

	public void trace(Object obj, String desc);
}
