/*
 * Starts the Spring Boot application and registers one DynamicConsumerService bean built from the
 * spring.kafka properties. Building that bean starts the periodic sync that opens and closes
 * consumer groups. Startup failures are printed to standard error and are not rethrown.
 */
package Kafka.test.Dynamic;

import Kafka.test.Dynamic.consumer.MyClass;

import com.selneto.common.messaging.consumer.DynamicConsumerService;
import com.selneto.common.messaging.entity.Consumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class DynamicConsumersApplication {
	public static void main(String[] args) {
		try {
			SpringApplication.run(DynamicConsumersApplication.class, args);
		} catch (Exception e) {
			// Any exception from startup is printed with its stack trace, and main then returns
			// normally.
			System.err.println(new StringBuilder("Error in DynamicConsumersApplication class Main ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts the consumer groups that the rows of world.kafka_topic_map name for this service.
	 */
	@Bean
	public DynamicConsumerService dynamicConsumerService(@Value("${spring.kafka.service.name}") String serviceName,
			@Value("${spring.kafka.producer.serverIp}") String serverIp, @Value("${spring.kafka.producer.serverPort}") String serverPort,
			@Value("${spring.kafka.consumer.maxPollRecords}") int maxPollRecords, @Value("${spring.kafka.consumer.schedulePeriod}") long schedulePeriod) {
		Consumer consumer = new Consumer();
		consumer.setServiceName(serviceName);
		// KAFKA is one of the three server types for which DynamicConsumerService builds a
		// KafkaConsumerGroupImpl; any other value starts no groups.
		consumer.setServerType("KAFKA");
		consumer.setServerIp(serverIp);
		consumer.setServerPort(serverPort);
		consumer.setMaxPollRecords(maxPollRecords);
		// Used as the Timer period in milliseconds, so it must be positive.
		consumer.setSchedulePeriod(schedulePeriod);
		consumer.setServiceClassName(new MyClass());
		return new DynamicConsumerService(consumer);
	}
}
