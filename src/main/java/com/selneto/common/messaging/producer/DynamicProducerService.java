/*
 * Builds one producer per topic and routes messages to it by topic name. The constructor creates a
 * producer for each entry through returnProducerGroup, which picks an implementation by
 * serverType, and stores it in a static map; sendMessage looks the topic up there and returns
 * "Success", "Missing Topic" or "Failed". A topic's sends can only succeed after some instance has
 * registered it.
 */
package com.selneto.common.messaging.producer;

import com.selneto.common.base.BaseService;
import com.selneto.common.log.entity.LogDetails;
import com.selneto.common.messaging.producer.impl.KafkaProducerImpl;

import java.util.HashMap;
import java.util.Map;

public class DynamicProducerService extends BaseService {

	/**
	 * Static, so producers registered by every instance share one map; a topic name that is added
	 * again replaces and closes the earlier producer.
	 */
	private static Map<String, BaseProducerService> listTopicProducer = new HashMap<>();

	/**
	 * Field initializers run before the constructor body, so the producers the constructor builds
	 * use "KAFKA"; a later change affects only calls made afterwards.
	 */
	public String serverType = "KAFKA";

	/**
	 * Keys are topic names and values are partition counts. A null map throws, and the catch logs
	 * it, so construction still completes with nothing added; an exception partway leaves the
	 * earlier topics registered.
	 */
	public DynamicProducerService(HashMap<String, Integer> topics) throws Exception {
		super();
		try {
			if (null == topics) throw new Exception("Should be add at least one topic");

			for (Map.Entry<String, Integer> topic : topics.entrySet()) {
				BaseProducerService kafkaProducer = returnProducerGroup(topic.getKey(),
				        topic.getValue());
				// If returnProducerGroup returned null, null is stored under the topic, and later
				// sends to it end as "Failed".
				BaseProducerService earlierProducer = listTopicProducer.put(topic.getKey(), kafkaProducer);
				if (null != earlierProducer) earlierProducer.close();
			}

		}
		catch (Exception e) {
			log.error(LogDetails.Priority.High, topics,
			        new StringBuilder("Error in DynamicProducerService Constructor : ")
			                .append(e.getMessage()).toString());
			e.printStackTrace();
		}

	}

	/**
	 * check if the topic name is already existing or not. if it is exist then
	 * send, else it logs that there is no topic with this name
	 */
	public String sendMessage(String topicName, Object event) {
		String status = "";
		try {
			// check if that topic in the list topics with producers found

			if (listTopicProducer.containsKey(topicName)) {
				BaseProducerService kafkaProducer = listTopicProducer.get(topicName);
				kafkaProducer.send(event);
				status = "Success";
			}
			else {
				// Logged at info rather than error, and no exception reaches the caller.
				status = "Missing Topic";
				log.info(event, new StringBuilder("Cannot send a message to the topic[")
				        .append(topicName).append("] does not exist").toString());

				System.out.println(new StringBuilder("Cannot send a message to the topic[")
				        .append(topicName).append("] does not exist").toString());
			}
		}
		catch (Exception e) {
			status = "Failed";
			log.error(LogDetails.Priority.High, event,
			        new StringBuilder(
			                "Error in DynamicProducerService class sendMessage topic[")
			                        .append(topicName).append("] msg: ")
			                        .append(e.getLocalizedMessage()).toString());
			System.err
			        .println(new StringBuilder(
			                "Error in DynamicProducerService class sendMessage : ")
			                        .append(e.getLocalizedMessage()).toString());
			e.printStackTrace();

		}
		return status;
	}

	/**
	 * Returns null for an unrecognised serverType or when construction throws. All three Kafka
	 * cases build the same KafkaProducerImpl and differ only in the printed message; that class
	 * turns a null or non-positive partition count into 1.
	 */
	private BaseProducerService returnProducerGroup(String topic, Integer partitions) {
		BaseProducerService producerGrp = null;
		try {
			switch (serverType) {
				case "KAFKA_AZURE":
					System.out.println("Using Kafka AZURE server");
					producerGrp = new KafkaProducerImpl(topic, partitions);
					break;
				case "KAFKA_AWS":
					System.out.println("Using Kafka AWS server");
					producerGrp = new KafkaProducerImpl(topic, partitions);
					break;

				case "KAFKA":
					System.out.println("Using Kafka local server");
					producerGrp = new KafkaProducerImpl(topic, partitions);
					break;

				default:
					System.out.println("Not using any type of server");
					break;
			}

		}
		catch (Exception e) {
			log.error(LogDetails.Priority.High, null, new StringBuilder(
			        "Error in DynamicProducerService class getProducerGroup ")
			                .append(e.getMessage()).toString());
			System.err
			        .println(new StringBuilder(
			                "Error in DynamicProducerService class getProducerGroup ")
			                        .append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return producerGrp;
	}

}
