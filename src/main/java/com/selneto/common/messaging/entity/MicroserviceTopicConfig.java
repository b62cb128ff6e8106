/*
 * Mutable bean for one kafka_topic_config row, filled by TopicMapperDAOImpl.getListTopicsConfig:
 * microservice name, topic name and partition count, which is 0 when the column is NULL.
 */
package com.selneto.common.messaging.entity;

public class MicroserviceTopicConfig {
	private String microserviceName;
	private String topicName;
	private int nbrPartitions;

	public MicroserviceTopicConfig() {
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

	public int getNbrPartitions() {
		return nbrPartitions;
	}

	public void setNbrPartitions(int nbrPartitions) {
		this.nbrPartitions = nbrPartitions;
	}

}
