/*
 * Tests DynamicProducerService against a broker at localhost:9092. Constructing it with a map of
 * topic name to partition count creates or grows each topic. sendMessage returns "Success" or
 * "Missing Topic" depending on whether the topic is in that map. Each test uses a random topic
 * name, so a run starts from a topic that does not exist yet.
 */
package com.selneto.common.messaging.producer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class DynamicProducerServiceTests {

	private final String topic = "producer-" + UUID.randomUUID();

	@Test
	void makesEachTopicAndGrowsItButNeverShrinksIt() throws Exception {
		try (Admin admin = Admin.create(Map.of("bootstrap.servers", "localhost:9092"))) {
			// Threads are counted before any producer exists, including this test's own admin
			// client, so the later check shows that no extra ones remain.
			long adminClients = adminClients();
			assertThat(partitionsAfterAsking(admin, 2)).isEqualTo(2);
			assertThat(partitionsAfterAsking(admin, 4)).isEqualTo(4);
			// Asking for 1 after 4 leaves 4: the partition count grows but never shrinks.
			assertThat(partitionsAfterAsking(admin, 1)).isEqualTo(4);
			// The admin clients that the producers use are closed.
			await().atMost(10, SECONDS).until(() -> adminClients() <= adminClients);
		}
	}

	@Test
	void sendsOnlyToTheTopicsItWasGiven(CapturedOutput output) throws Exception {
		HashMap<String, Integer> topics = new HashMap<>();
		topics.put(topic, 1);
		DynamicProducerService producer = new DynamicProducerService(topics);
		assertThat(producer.sendMessage(topic, Map.of("id", topic))).isEqualTo("Success");
		assertThat(producer.sendMessage("missing-" + topic, Map.of("id", topic))).isEqualTo("Missing Topic");
		// A failed delivery is reported.
		producer.sendMessage(topic, Map.of("id", "x".repeat(2_000_000)));
		await().atMost(10, SECONDS).until(() -> output.getErr().contains("RecordTooLargeException"));
	}

	private long adminClients() {
		// Counts threads by the name prefix that Kafka's admin client gives its network thread.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("kafka-admin-client-thread")).count();
	}

	private int partitionsAfterAsking(Admin admin, int partitions) throws Exception {
		HashMap<String, Integer> topics = new HashMap<>();
		topics.put(topic, partitions);
		// The constructor alone creates or grows the topic; the instance is then discarded.
		new DynamicProducerService(topics);
		return admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size();
	}

}
