package com.selneto.common.messaging.producer.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selneto.common.base.BaseService;
import com.selneto.common.log.entity.LogDetails;
import com.selneto.common.messaging.producer.BaseProducerService;
import com.selneto.common.serializer.JsonObjectSerializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.Assert;

/**
 * One producer per topic; the constructor makes sure the topic exists with at least the requested
 * number of partitions.
 */
public class KafkaProducerImpl extends BaseService implements BaseProducerService {

	// kafka
	private final KafkaProducer<String, JsonObject> kafkaProducer;
	private AdminClient adminClient = null;
	private String topicName;
	private int nbrPartition;
	private final Gson gson;
	public String serviceName;
	private Properties props;

	{
		// Instance initializer that runs before the constructor body, so the serializers are set
		// before bootstrap.servers is added.
		props = new Properties();
		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", JsonObjectSerializer.class.getName());

	}

	/**
	 * Receives the topic name that will be used to send messages and the number
	 * of partitions that will be generated for this topic.
	 *
	 */
	public KafkaProducerImpl(String topic, Integer partitions) {
		super();
		Assert.notNull(topic, "topic cannot be null");
		// A null, zero or negative partition count becomes 1.
		if (null == partitions || partitions <= 0) partitions = 1;
		gson = new Gson();
		topicName = topic;
		nbrPartition = partitions;

		// read server details from property class
		Properties serverProperty = new Properties();
		String serverIp = "";
		String serverPort = "";
		try
		{
			// If loading fails, serverIp and serverPort stay empty, and bootstrap.servers becomes
			// ":".
			serverProperty = PropertiesLoaderUtils.loadAllProperties("application.properties");
			if (null == serverProperty || serverProperty.isEmpty())
				System.out.println(
				        "application.properties file not found in the classpath;\nYou have to configure this file in the classpath of your server.");
			// Defaults to localhost:9092 when the property is missing.
			serverIp = serverProperty.getProperty("spring.kafka.producer.serverIp", "localhost");
			serverPort = serverProperty.getProperty("spring.kafka.producer.serverPort", "9092");

		}
		catch (Exception e) {
			System.err.println(
			        new StringBuilder("Error KafkaProducerTopic class constructor ")
			                .append(e.getMessage()).toString());
			e.printStackTrace();
		}

		// Falls back to "Empty" when the name is not configured.
		serviceName = serverProperty.getProperty("spring.kafka.producer.name", "Empty");
		System.out.println(
		        new StringBuilder("\n\n\n serviceName  ===").append(serviceName).toString());
		System.out.println(new StringBuilder("\n\n\n bootstrap.servers  ===")
		        .append(serverIp).append(":").append(serverPort).toString());
		props.put("bootstrap.servers",
		        new StringBuilder(String.valueOf(serverIp)).append(":").append(serverPort)
		                .toString());

		// request the configured number of partitions for this topic
		adminClient = AdminClient.create(props);
		// Its result is not checked, so failures here, such as for a topic that does not yet exist,
		// go unreported; closing the client lets it end before createTopicWithPartitions does the
		// checked work.
		Map<String, NewPartitions> newPartitionSet = new HashMap<>();
		newPartitionSet.put(topicName, NewPartitions.increaseTo(nbrPartition));
		adminClient.createPartitions(newPartitionSet);
		adminClient.close();

		// create the producer with the configured properties
		kafkaProducer = new KafkaProducer<>(props);

		// create the topic with partitions
		createTopicWithPartitions();

	}

	/**
	 * Sends a message to the configured topic.
	 */
	@Override
	public void send(Object event) {
		try {
			// Throws when the event does not serialize to a JSON object, for example a primitive
			// or an array; that is caught and logged.
			JsonObject jsonMessage = gson.toJsonTree(event).getAsJsonObject();

			ProducerRecord<String, JsonObject> producerRecord = new ProducerRecord<>(topicName,
			        jsonMessage);
			// The record has no key, so Kafka chooses the partition. The outcome is logged when the
			// send completes.
			kafkaProducer.send(producerRecord, (metadata, exception) -> {
				if (null == exception)
					log.info(event, new StringBuilder("Topic [").append(topicName)
					        .append("] sent message [").append(jsonMessage).append("] ").toString());
				else {
					log.error(LogDetails.Priority.High, event, String.format(
					        "Error in DynamicKafkaProducer class send : %s", exception.getLocalizedMessage()));
					exception.printStackTrace();
				}
			});
		}
		catch (Exception e) {
			log.error(LogDetails.Priority.High, event, String.format(
			        "Error in DynamicKafkaProducer class send : %s", e.getLocalizedMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Closing the KafkaProducer.
	 */
	@Override
	public void close() {
		// The admin clients are already closed by the constructor.
		kafkaProducer.close();
	}

	/**
	 * checks whether we have the same topic existing in the kafka server
	 * already. if it exists already then increase its partitions when needed,
	 * else create new one with the set of partitions
	 */
	private void createTopicWithPartitions() {
		try {
			// A new client, since the constructor closed its own.
			adminClient = AdminClient.create(props);
			// Check if the topic exists
			ListTopicsOptions options = new ListTopicsOptions();
			options.listInternal(false); // Exclude internal topics
			Set<String> topicNames = adminClient.listTopics(options).names().get();

			if (topicNames.contains(topicName)) {
				// Topic exists, get the current number of partitions
				int partitions = getNumPartitionsForTopic();

				// Partitions are only ever increased, never reduced; for example, requesting 2
				// when the topic has 4 leaves it at 4.
				if (nbrPartition > partitions) {
					// Increase the number of partitions
					Map<String, NewPartitions> newPartitions = new HashMap<>();
					newPartitions.put(topicName, NewPartitions.increaseTo(nbrPartition));
					// get() blocks until the broker confirms, so failures reach the catch block.
					adminClient.createPartitions(newPartitions).all().get();
					log.info(topicName,
					        new StringBuilder("Topic [").append(topicName)
					                .append("] exists and the Nbr of partitions increase from [")
					                .append(partitions).append("] to [").append(nbrPartition)
					                .append("]").toString());

				}
				else
					log.info(topicName,
					        new StringBuilder("Topic [").append(topicName)
					                .append("] exists and the Nbr of partitions[")
					                .append(partitions).append("]").toString());
			}
			else {
				// Topic does not exist, create it with the specified number of
				// partitions
				NewTopic newTopic = new NewTopic(topicName, nbrPartition, (short) 1);
				adminClient.createTopics(Collections.singletonList(newTopic)).all().get();
				log.info(topicName,
				        new StringBuilder("New topic created [").append(topicName)
				                .append("]  and the Nbr of partitions[").append(nbrPartition)
				                .append("]").toString());

			}
		}
		catch (Exception e) {
			log.error(LogDetails.Priority.Critical, null,
			        new StringBuilder(
			                "Error in DynamicKafkaProducer class createTopicWithPartitions : ")
			                        .append(e.getMessage()).toString());
			System.err.println(
			        new StringBuilder(
			                "Error in DynamicKafkaProducer class createTopicWithPartitions : ")
			                        .append(e.getMessage()).toString());
			e.printStackTrace();
		}
		finally {
			// Close the AdminClient
			adminClient.close();
		}
	}

	/**
	 * Returns 0 on failure, and then any requested count of 1 or more triggers an increase
	 * attempt.
	 */
	private int getNumPartitionsForTopic() {
		// Describe the topic
		int partitionCount = 0;
		try {
			DescribeTopicsResult describeTopicsResult = adminClient
			        .describeTopics(Collections.singleton(topicName));
			KafkaFuture<TopicDescription> topicDescriptionFuture = describeTopicsResult
			        .values().get(topicName);
			TopicDescription topicDescription = topicDescriptionFuture
			        .get();
			partitionCount = topicDescription.partitions().size();
			log.info(topicName, new StringBuilder("Partition count for ").append(topicName)
			        .append(": ").append(partitionCount).toString());
		}
		catch (Exception e) {
			log.error(LogDetails.Priority.Critical, topicName,
			        new StringBuilder(
			                "Error in DynamicKafkaProducer class getNumPartitionsForTopic : ")
			                        .append(e.getMessage()).toString());

			System.err.println(
			        new StringBuilder(
			                "Error in DynamicKafkaProducer class getNumPartitionsForTopic : ")
			                        .append(e.getMessage()).toString());

			e.printStackTrace();
		}

		return partitionCount;
	}
}
