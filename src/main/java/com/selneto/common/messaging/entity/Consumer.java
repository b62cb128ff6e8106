/*
 * Holds a consumer's settings: service name, schedule period, maximum poll record count and a
 * service class reference, added to what ServerDetails provides. It is a mutable bean with no
 * validation; numeric fields stay 0 until set.
 */
package com.selneto.common.messaging.entity;

/**
 * This class represents a consumer of different topics in your system.
 *
 *
 **/
public class Consumer extends ServerDetails {

	private String serviceName;
	private long schedulePeriod;
	private int maxPollRecords;
	/**
	 * Typed as Object, so it accepts any value and callers must cast what they read back.
	 */
	private Object serviceClassName;

	public Consumer() {
		super();
	}

	public int getMaxPollRecords() {
		return maxPollRecords;
	}

	public void setMaxPollRecords(int maxPollRecords) {
		this.maxPollRecords = maxPollRecords;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public long getSchedulePeriod() {
		return schedulePeriod;
	}

	public void setSchedulePeriod(long schedulePeriod) {
		this.schedulePeriod = schedulePeriod;
	}

	public Object getServiceClassName() {
		return serviceClassName;
	}

	public void setServiceClassName(Object serviceClassName) {
		this.serviceClassName = serviceClassName;
	}

}
