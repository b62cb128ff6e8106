package Kafka.test.Dynamic;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;

import com.selneto.common.messaging.dao.impl.TopicMapperDAOImpl;
import com.selneto.common.messaging.producer.DynamicProducerService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(properties = "spring.kafka.consumer.schedulePeriod=1000")
@ExtendWith(OutputCaptureExtension.class)
class DynamicConsumersApplicationTests {

	@Value("${spring.kafka.service.name}")
	private String serviceName;

	/**
	 * Passes if the Spring application context starts without throwing.
	 */
	@Test
	void contextLoads() {
	}

	/**
	 * A row of kafka_topic_map starts a group that calls MyClass with each message of its topic;
	 * deleting the row stops the group. A second row stays meanwhile, since a service with no rows
	 * left keeps its groups running.
	 */
	@Test
	void rowsStartAndStopConsumerGroups(CapturedOutput output) throws Exception {
		String topic = "consumers-" + UUID.randomUUID();
		HashMap<String, Integer> topics = new HashMap<>();
		topics.put(topic, 2);
		DynamicProducerService producer = new DynamicProducerService(topics);
		try (Connection conn = TopicMapperDAOImpl.getConnection()) {
			execute(conn, "INSERT INTO world.kafka_topic_map (microservice_name, topic_name, method_name) VALUES (?, ?, 'sendEMAIL')", topic);
			execute(conn, "INSERT INTO world.kafka_topic_map (microservice_name, topic_name, method_name) VALUES (?, ?, 'sendSMS')", topic);
			producer.sendMessage(topic, Map.of("id", topic));
			await().atMost(60, SECONDS).until(() -> output.getOut()
					.contains("My classs sendSMS topic = " + topic + ", message = {\"id\":\"" + topic + "\"}"));

			execute(conn, "DELETE FROM world.kafka_topic_map WHERE microservice_name = ? AND topic_name = ? AND method_name = 'sendSMS'", topic);
			await().atMost(30, SECONDS).until(() -> output.getOut().contains("method_topic[sendSMS_" + topic + "] STOP consuming"));
			execute(conn, "DELETE FROM world.kafka_topic_map WHERE microservice_name = ? AND topic_name = ?", topic);
		}
	}

	private void execute(Connection conn, String sql, String topic) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, serviceName);
			stmt.setString(2, topic);
			stmt.executeUpdate();
		}
	}

}
