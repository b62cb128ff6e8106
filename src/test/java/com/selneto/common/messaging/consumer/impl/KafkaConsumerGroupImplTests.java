/*
 * Runs against a Kafka broker at localhost:9092. Each test makes a new topic with a random name,
 * starts a KafkaConsumerGroupImpl through startGroup and feeds it with send. It then watches the
 * effect in one of three places: captured stdout (handled), the group's membership (members), or
 * the set kept by HeldService. The group name is the topic, then "_", then the method name, and
 * members and the second test query it by that name. Awaitility's during/atMost pairs check that a
 * condition stays true for the whole window, not just once.
 */
package com.selneto.common.messaging.consumer.impl;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import Kafka.test.Dynamic.consumer.MyClass;

import com.google.gson.JsonObject;
import com.selneto.common.messaging.entity.Consumer;
import com.selneto.common.messaging.entity.MicroserviceTopicMap;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The controls of a running group: pause, resume, checkIncreaseNbPartitions and stopConsuming.
 */
@ExtendWith(OutputCaptureExtension.class)
class KafkaConsumerGroupImplTests {

	/**
	 * JUnit makes one instance per test by default, so each test gets its own topic and consumer
	 * group.
	 */
	private final String topic = "group-" + UUID.randomUUID();

	@Test
	void controlsTakeEffectWhileTheGroupConsumes(CapturedOutput output) throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", "localhost:9092");
		try (Admin admin = Admin.create(props);
				KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
			// One partition and replication factor 1, so a single broker is enough and one
			// consumer reads everything at first.
			admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
			// handled matches the text that sendSMS on MyClass is expected to print for each
			// record, with up to 50 records a poll.
			KafkaConsumerGroupImpl group = startGroup("sendSMS", 50, new MyClass());

			send(producer, 0, "first");
			await().atMost(60, SECONDS).until(() -> handled(output, "first"));

			group.pause();
			send(producer, 0, "paused");
			// The paused record must stay unhandled for five full seconds, so a record read late
			// during the pause still fails the test.
			await().during(5, SECONDS).atMost(10, SECONDS).until(() -> !handled(output, "paused"));
			group.resume();
			// After resume the record sent while paused must arrive, which shows it was held back
			// rather than skipped.
			await().atMost(30, SECONDS).until(() -> handled(output, "paused"));

			// The group's leader hands the new partition out when it refreshes its metadata
			// (metadata.max.age.ms), with or without the added consumer: what is checked here is the
			// consumer that joins the group.
			admin.createPartitions(Map.of(topic, NewPartitions.increaseTo(2))).all().get();
			group.checkIncreaseNbPartitions();
			// Two members means the group added a consumer after finding the second partition.
			await().atMost(30, SECONDS).until(() -> members(admin) == 2);

			group.stopConsuming();
			assertThat(output.getOut()).contains("Group[" + topic + "_sendSMS] Topic[" + topic + "] STOP Consuming");
			// Zero members means every consumer left the group, not just stopped polling.
			assertThat(members(admin)).isZero();
			send(producer, 0, "stopped");
			// Both partitions get a record, so neither the first consumer nor the added one may
			// still be reading.
			send(producer, 1, "stopped");
			await().during(5, SECONDS).atMost(10, SECONDS).until(() -> !handled(output, "stopped"));
		}
	}

	/**
	 * One record a poll and three consumers give the pool of one thread and one waiting task a
	 * record more than it takes: none is dropped, and none is committed before its method returns.
	 */
	@Test
	void eachRecordIsHandledBeforeItsOffsetIsCommitted() throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", "localhost:9092");
		HeldService service = new HeldService();
		try (Admin admin = Admin.create(props);
				KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
			admin.createTopics(List.of(new NewTopic(topic, 3, (short) 1))).all().get();
			KafkaConsumerGroupImpl group = startGroup("handle", 1, service);
			String groupName = topic + "_handle";
			try {
				// Waits until three consumers each hold exactly one partition, so each record sent
				// next goes to a different consumer.
				await().atMost(60, SECONDS).until(() -> admin.describeConsumerGroups(List.of(groupName)).all().get().get(groupName).members()
						.stream().map(MemberDescription::assignment).filter(assignment -> assignment.topicPartitions().size() == 1).count() == 3);
				for (int partition = 0; partition < 3; partition++)
					send(producer, partition, "held" + partition);
				// While every handler blocks on the latch, the group must have no committed
				// offsets for five seconds.
				await().during(5, SECONDS).atMost(10, SECONDS).until(() -> admin.listConsumerGroupOffsets(groupName).partitionsToOffsetAndMetadata().get().isEmpty());
				service.release.countDown();
				await().atMost(30, SECONDS).until(() -> service.handled.size() == 3);
				// Only after all three handlers return does each of the three partitions get a
				// committed offset.
				await().atMost(30, SECONDS).until(() -> admin.listConsumerGroupOffsets(groupName).partitionsToOffsetAndMetadata().get().size() == 3);
			} finally {
				// Counting down a latch already at zero does nothing; if an assertion failed
				// first, this frees any handler still blocked before the group is stopped.
				service.release.countDown();
				group.stopConsuming();
			}
		}
	}

	/**
	 * handle blocks every call until release is counted down once, then records the message's id;
	 * the set is concurrent because calls may run on different threads.
	 */
	public static class HeldService {
		private final CountDownLatch release = new CountDownLatch(1);
		private final Set<String> handled = ConcurrentHashMap.newKeySet();

		public void handle(String topic, JsonObject message) throws InterruptedException {
			release.await();
			// A message without "id" makes get return null, and getAsString then throws
			// NullPointerException.
			handled.add(message.get("id").getAsString());
		}
	}

	/**
	 * methodName names the service method that the tests expect to be called for each record; the
	 * service object itself is passed to setServiceClassName.
	 */
	private KafkaConsumerGroupImpl startGroup(String methodName, int maxPollRecords, Object service) {
		MicroserviceTopicMap topicMap = new MicroserviceTopicMap();
		topicMap.setTopicName(topic);
		topicMap.setMethodName(methodName);
		Consumer consumer = new Consumer();
		consumer.setServerIp("localhost");
		consumer.setServerPort("9092");
		consumer.setMaxPollRecords(maxPollRecords);
		consumer.setServiceClassName(service);
		return new KafkaConsumerGroupImpl(topicMap, consumer);
	}

	private void send(KafkaProducer<String, String> producer, int partition, String id) throws Exception {
		// Sends to a chosen partition with a null key and waits on the future, so the record is in
		// the broker before the test goes on; the value is {"id":"<id>"}.
		producer.send(new ProducerRecord<>(topic, partition, null, "{\"id\":\"" + id + "\"}")).get();
	}

	private int members(Admin admin) throws Exception {
		// Always looks at the sendSMS group, so only the first test can use it.
		String groupName = topic + "_sendSMS";
		return admin.describeConsumerGroups(List.of(groupName)).all().get().get(groupName).members().size();
	}

	private boolean handled(CapturedOutput output, String id) {
		return output.getOut().contains("My classs sendSMS topic = " + topic + ", message = {\"id\":\"" + id + "\"}");
	}

}
