/*
 * Integration tests that run the application against a Kafka broker on localhost:9092 and the
 * database behind TopicMapperDAOImpl. One test posts orders and reads back the published events
 * and the Logs records that describe them. The other inserts and deletes kafka_topic_map rows and
 * watches standard output for consumer groups starting and stopping.
 */
package Kafka.test.Dynamic;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selneto.common.messaging.dao.impl.TopicMapperDAOImpl;
import com.selneto.common.messaging.producer.DynamicProducerService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A one-second sync period lets the timer notice row changes well inside the await limits.
 */
@SpringBootTest(properties = "spring.kafka.consumer.schedulePeriod=1000")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class DynamicConsumersApplicationTests {

	@Value("${spring.kafka.service.name}")
	private String serviceName;

	@Autowired
	private MockMvc mockMvc;

	@Test
	void contextLoads() {
	}

	/**
	 * A Login order is published to the topic Login and logged as ERROR of priority Critical; a
	 * Logout order to Logout, logged as INFO and DEBUG; another name publishes nothing.
	 */
	@Test
	void ordersArePublishedAndLogged() throws Exception {
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "localhost:9092"),
				new StringDeserializer(), new StringDeserializer())) {
			List<TopicPartition> partitions = new ArrayList<>();
			for (String topic : List.of("Login", "Logout", "Logs"))
				for (PartitionInfo info : consumer.partitionsFor(topic))
					partitions.add(new TopicPartition(topic, info.partition()));
			consumer.assign(partitions);
			// seekToEnd is lazy; calling position on each partition resolves the end offset now,
			// so only records produced after this point are read.
			consumer.seekToEnd(partitions);
			partitions.forEach(consumer::position);

			// Other matches neither topic, so its reply carries an empty status and nothing is
			// published.
			placeOrder("Other", "Message status  ...");
			placeOrder("Login", "Message status Success ...");
			placeOrder("Logout", "Message status Success ...");

			Map<String, List<JsonObject>> received = new HashMap<>();
			await().atMost(30, SECONDS).until(() -> {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500)))
					received.computeIfAbsent(record.topic(), topic -> new ArrayList<>()).add(JsonParser.parseString(record.value()).getAsJsonObject());
				// Login yields one Logs record at ERROR and Logout yields two, at INFO and DEBUG,
				// so counts of 1 and 2 mean all log records have arrived.
				return logged(received, "Login").size() == 1 && logged(received, "Logout").size() == 2;
			});
			for (String name : List.of("Login", "Logout")) {
				// The Other order published nothing, so each topic holds exactly its one event.
				assertThat(received.get(name)).hasSize(1);
				JsonObject event = received.get(name).get(0);
				assertThat(event.get("status").getAsString()).isEqualTo("DONE");
				assertThat(event.get("message").getAsString()).isEqualTo(name + " order");
				assertThat(event.getAsJsonObject("order").get("name").getAsString()).isEqualTo(name);
				assertThat(event.getAsJsonObject("order").get("orderId").getAsString()).isNotEmpty();
			}
			assertThat(logged(received, "Login")).containsExactly("ERROR Critical " + serviceName);
			// info and debug pass a null priority, which Gson leaves out of the JSON, so logged
			// renders it as null.
			assertThat(logged(received, "Logout")).containsExactly("INFO null " + serviceName, "DEBUG null " + serviceName);
		}
	}

	private void placeOrder(String name, String answer) throws Exception {
		// The name is spliced into the JSON body unescaped, so it must not contain quotes.
		mockMvc.perform(post("/Kafka/api/test/orders").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\"}"))
				.andExpect(content().string(answer));
	}

	/**
	 * The level, priority and service name of each record of "Logs" that tells of the event on a
	 * topic with the description "Success".
	 */
	private List<String> logged(Map<String, List<JsonObject>> received, String topic) {
		List<String> records = new ArrayList<>();
		for (JsonObject event : received.getOrDefault(topic, List.of()))
			for (JsonObject log : received.getOrDefault("Logs", List.of()))
				if (event.equals(log.get("obj")) && "Success".equals(log.get("description").getAsString()))
					records.add(new StringBuilder(log.get("level").getAsString()).append(" ")
							.append(log.has("priority") ? log.get("priority").getAsString() : null).append(" ")
							.append(log.getAsJsonObject("serviceDet").get("serviceName").getAsString()).toString());
		return records;
	}

	/**
	 * A row of kafka_topic_map starts a group that calls MyClass with each message of its topic;
	 * deleting the row stops the group. A second row stays meanwhile, since a service with no rows
	 * left keeps its groups running.
	 */
	@Test
	void rowsStartAndStopConsumerGroups(CapturedOutput output) throws Exception {
		// A random topic per run keeps the rows and messages apart from earlier runs and other
		// tests.
		String topic = "consumers-" + UUID.randomUUID();
		HashMap<String, Integer> topics = new HashMap<>();
		topics.put(topic, 2);
		DynamicProducerService producer = new DynamicProducerService(topics);
		try (Connection conn = TopicMapperDAOImpl.getConnection()) {
			execute(conn, "INSERT INTO world.kafka_topic_map (microservice_name, topic_name, method_name) VALUES (?, ?, 'sendEMAIL')", topic);
			// Each row gets its own group, keyed sendEMAIL_ or sendSMS_ followed by the topic.
			execute(conn, "INSERT INTO world.kafka_topic_map (microservice_name, topic_name, method_name) VALUES (?, ?, 'sendSMS')", topic);
			try {
				producer.sendMessage(topic, Map.of("id", topic));
				// Waiting on the sendSMS output shows that its group started and received the
				// message, which is printed as the JSON object {"id": topic}.
				await().atMost(60, SECONDS).until(() -> output.getOut()
						.contains("My classs sendSMS topic = " + topic + ", message = {\"id\":\"" + topic + "\"}"));

				execute(conn, "DELETE FROM world.kafka_topic_map WHERE microservice_name = ? AND topic_name = ? AND method_name = 'sendSMS'", topic);
				// The awaited text matches the key built as method name, underscore, topic.
				await().atMost(30, SECONDS).until(() -> output.getOut().contains("method_topic[sendSMS_" + topic + "] STOP consuming"));
			} finally {
				// Runs even when a wait times out, so neither row is left in the table.
				execute(conn, "DELETE FROM world.kafka_topic_map WHERE microservice_name = ? AND topic_name = ?", topic);
			}
		}
	}

	private void execute(Connection conn, String sql, String topic) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			// The first placeholder is always the service name and the second is the topic.
			stmt.setString(1, serviceName);
			stmt.setString(2, topic);
			stmt.executeUpdate();
		}
	}

}
