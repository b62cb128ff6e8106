package com.selneto.common.messaging.producer;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.junit.jupiter.api.Test;

class DynamicProducerServiceTests {

	private final String topic = "producer-" + UUID.randomUUID();

	@Test
	void makesEachTopicAndGrowsItButNeverShrinksIt() throws Exception {
		try (Admin admin = Admin.create(Map.of("bootstrap.servers", "localhost:9092"))) {
			assertThat(partitionsAfterAsking(admin, 2)).isEqualTo(2);
			assertThat(partitionsAfterAsking(admin, 4)).isEqualTo(4);
			assertThat(partitionsAfterAsking(admin, 1)).isEqualTo(4);
		}
	}

	@Test
	void sendsOnlyToTheTopicsItWasGiven() throws Exception {
		HashMap<String, Integer> topics = new HashMap<>();
		topics.put(topic, 1);
		DynamicProducerService producer = new DynamicProducerService(topics);
		assertThat(producer.sendMessage(topic, Map.of("id", topic))).isEqualTo("Success");
		assertThat(producer.sendMessage("missing-" + topic, Map.of("id", topic))).isEqualTo("Missing Topic");
	}

	private int partitionsAfterAsking(Admin admin, int partitions) throws Exception {
		HashMap<String, Integer> topics = new HashMap<>();
		topics.put(topic, partitions);
		new DynamicProducerService(topics);
		return admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size();
	}

}
