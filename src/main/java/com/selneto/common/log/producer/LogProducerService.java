/*
 * Publishes JSON log records to the Kafka topic Logs. The constructor reads the broker address,
 * service name and wanted partition count from application.properties on the classpath. It then
 * asks an AdminClient to raise Logs to that many partitions and opens the producer that
 * sendMessageKafka uses for every record.
 */
package com.selneto.common.log.producer;

import com.google.gson.JsonObject;
import com.selneto.common.serializer.JsonObjectSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class LogProducerService {

	private final KafkaProducer<String, JsonObject> kafkaProducer;
	private final String topicName = "Logs";
	/**
	 * Read by KafkaLogProducerImpl after this constructor ends, to stamp the service name on each
	 * record.
	 */
	public String serviceName;
	private Properties props = new Properties();

	public LogProducerService() {
		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", JsonObjectSerializer.class.getName());
		Properties serverProperty = new Properties();
		String serverIp = "";
		String serverPort = "";

		try {
			serverProperty = PropertiesLoaderUtils.loadAllProperties("application.properties");
			if (serverProperty == null || serverProperty.isEmpty()) {
				System.out.println("application.properties file not found in the classpath;\n"
						+ "You have to configure this file in the classpath of your server.");
			}

			// Missing keys fall back to localhost and 9092.
			serverIp = serverProperty.getProperty("spring.kafka.producer.serverIp", "localhost");
			serverPort = serverProperty.getProperty("spring.kafka.producer.serverPort", "9092");
		} catch (Exception e) {
			System.err.println(new StringBuilder("Error OrderProducerService class constructor ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		// If loading failed, serverProperty is still the empty Properties made above, so this
		// value and the partition count take their defaults.
		serviceName = serverProperty.getProperty("spring.kafka.service.name", "Empty");//Please add your service name
		Integer nbrPartitions = Integer.parseInt(serverProperty.getProperty("spring.kafka.producer.log.topicPartitions", "1"));
		// For example, serverIp localhost and port 9092 give bootstrap.servers localhost:9092. The
		// same props, serializers included, serve both the AdminClient and the producer.
		props.put("bootstrap.servers", new StringBuilder(String.valueOf(serverIp)).append(":").append(serverPort).toString());
		// Raise the partition count of the log topic

		AdminClient adminClient = AdminClient.create(props);
		Map<String, NewPartitions> newPartitionSet = new HashMap<>();
		newPartitionSet.put(topicName, NewPartitions.increaseTo(nbrPartitions));
		adminClient.createPartitions(newPartitionSet);
		adminClient.close();

		kafkaProducer = new KafkaProducer<String, JsonObject>(props);
	}

	public void sendMessageKafka(JsonObject obj) {
		try {
			// Sending the message to topic
			ProducerRecord<String, JsonObject> producerRecord = new ProducerRecord<String, JsonObject>(topicName, obj);
			// send is asynchronous and its result is not awaited, so the catch below sees only
			// errors raised while queueing the record.
			kafkaProducer.send(producerRecord);
		} catch (Exception e) {
			System.err.println("Error in OrderProducerService class sendLogMessage");
			e.printStackTrace();
		}
	}
}
