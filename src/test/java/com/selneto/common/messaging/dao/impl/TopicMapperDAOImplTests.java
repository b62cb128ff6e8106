/*
 * Exercises the static reads and the update of TopicMapperDAOImpl against a live database with the
 * tables world.kafka_topic_map and world.kafka_topic_config. Rows are inserted under a random
 * microservice name, so rows of other services never match. They are deleted in finally even when
 * an assertion fails. The execute helper binds that name as the only parameter of each statement.
 */
package com.selneto.common.messaging.dao.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.selneto.common.messaging.entity.MicroserviceTopicConfig;
import com.selneto.common.messaging.entity.MicroserviceTopicMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TopicMapperDAOImplTests {

	/**
	 * A new name per test instance, so the test for a service with no rows sees none of the other
	 * test's rows.
	 */
	private final String serviceName = "dao-" + UUID.randomUUID();

	@Test
	void readsTheRowsOfAServiceAndMarksOneSubscribed() throws Exception {
		try (Connection conn = TopicMapperDAOImpl.getConnection()) {
			// topic_subscribed and updated_date are left to the table's defaults; the Logout
			// checks below expect those to be 0 and null.
			execute(conn, "INSERT INTO world.kafka_topic_map (microservice_name, topic_name, method_name, nbr_consumers) VALUES (?, 'Login', 'sendEMAIL', 3)");
			execute(conn, "INSERT INTO world.kafka_topic_map (microservice_name, topic_name, method_name, nbr_consumers) VALUES (?, 'Logout', 'sendSMS', 8)");
			execute(conn, "INSERT INTO world.kafka_topic_config (microservice_name, topic_name, nbr_partitions) VALUES (?, 'Login', 3)");
			try {
				List<MicroserviceTopicMap> topics = TopicMapperDAOImpl.getListTopics(serviceName);
				assertThat(topics).extracting(MicroserviceTopicMap::getMicroserviceName, MicroserviceTopicMap::getTopicName,
						MicroserviceTopicMap::getMethodName, MicroserviceTopicMap::getNbrConsumers)
						.containsExactlyInAnyOrder(tuple(serviceName, "Login", "sendEMAIL", 3), tuple(serviceName, "Logout", "sendSMS", 8));
				// Only one config row was inserted, so exactly one row comes back.
				assertThat(TopicMapperDAOImpl.getListTopicsConfig(serviceName))
						.extracting(MicroserviceTopicConfig::getMicroserviceName, MicroserviceTopicConfig::getTopicName, MicroserviceTopicConfig::getNbrPartitions)
						.containsExactly(tuple(serviceName, "Login", 3));

				MicroserviceTopicMap login = new MicroserviceTopicMap();
				login.setMicroserviceName(serviceName);
				login.setTopicName("Login");
				// Only the service name and topic name are set: Login should get topic_subscribed
				// 1 and a timestamp, and Logout should stay untouched.
				TopicMapperDAOImpl.updateTopicsSubscribed(login);
				try (PreparedStatement stmt = conn.prepareStatement(
						"SELECT topic_name, topic_subscribed, updated_date FROM world.kafka_topic_map WHERE microservice_name = ? ORDER BY topic_name")) {
					stmt.setString(1, serviceName);
					ResultSet result = stmt.executeQuery();
					result.next();
					assertThat(result.getString("topic_name")).isEqualTo("Login");
					assertThat(result.getInt("topic_subscribed")).isEqualTo(1);
					assertThat(result.getTimestamp("updated_date")).isNotNull();
					result.next();
					assertThat(result.getInt("topic_subscribed")).isZero();
					assertThat(result.getTimestamp("updated_date")).isNull();
				}
			} finally {
				execute(conn, "DELETE FROM world.kafka_topic_map WHERE microservice_name = ?");
				execute(conn, "DELETE FROM world.kafka_topic_config WHERE microservice_name = ?");
			}
		}
	}

	@Test
	void aServiceWithNoRowsGetsNull() throws Exception {
		// A service with no rows gets null, not an empty list.
		assertThat(TopicMapperDAOImpl.getListTopics(serviceName)).isNull();
		assertThat(TopicMapperDAOImpl.getListTopicsConfig(serviceName)).isNull();
	}

	private void execute(Connection conn, String sql) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, serviceName);
			stmt.executeUpdate();
		}
	}

}
