/*
 * Holds one log record: its level, priority, free description, an attached object of any type, the
 * sending service and the send date. Every field has a setter and none has a getter. A field left
 * unset stays null.
 */
package com.selneto.common.log.entity;

import java.util.Date;

/**
 * One log record, sent as JSON to the topic "Logs".
 */
public class LogDetails {

	public enum Priority {
		Critical, High
	}

	public enum Level {
		ERROR, WARNING, INFO, DEBUG, TRACE
	}

	private Level level;
	private Priority priority;
	private String description;
	private Object obj;
	private ServiceDetails serviceDet;
	/**
	 * java.util.Date holds an instant to the millisecond with no time zone of its own.
	 */
	private Date dateSend;

	public LogDetails() {
		super();
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public void setServiceDet(ServiceDetails serviceDet) {
		this.serviceDet = serviceDet;
	}

	public void setDateSend(Date dateSend) {
		this.dateSend = dateSend;
	}

}
