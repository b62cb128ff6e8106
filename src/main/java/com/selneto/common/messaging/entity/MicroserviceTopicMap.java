/*
 * Mutable bean for one kafka_topic_map row, filled by TopicMapperDAOImpl.getListTopics and passed
 * to updateTopicsSubscribed, which uses only the microservice and topic names to pick rows.
 * nbrConsumers is 0 when the column is NULL.
 */
package com.selneto.common.messaging.entity;

public class MicroserviceTopicMap {
	private String microserviceName;
	private String topicName;
	private int nbrConsumers;
	private String methodName;

	public MicroserviceTopicMap() {
		super();
	}

	public String getMicroserviceName() {
		return microserviceName;
	}

	public void setMicroserviceName(String microserviceName) {
		this.microserviceName = microserviceName;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public int getNbrConsumers() {
		return nbrConsumers;
	}

	public void setNbrConsumers(int nbrConsumers) {
		this.nbrConsumers = nbrConsumers;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
