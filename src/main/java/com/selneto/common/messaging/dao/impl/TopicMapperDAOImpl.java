/*
 * Reads a service's topic mappings and topic partition settings from a MySQL database, and marks a
 * mapped topic as subscribed. Each static method opens its own connection through getConnection,
 * runs one prepared statement with the service name bound, and closes the statement and connection
 * in finally, so calls share no state. The read methods return null, not an empty list, when no
 * rows match, when no connection is obtained or when an error is caught, so callers must check for
 * null. Errors inside the try are printed, not thrown; only the close calls can raise
 * SQLException.
 */
package com.selneto.common.messaging.dao.impl;

import com.selneto.common.messaging.entity.MicroserviceTopicConfig;
import com.selneto.common.messaging.entity.MicroserviceTopicMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; the private constructor throws, so no instance can be created.
 */
public class TopicMapperDAOImpl {
	private static final Logger logger = LoggerFactory.getLogger(TopicMapperDAOImpl.class);

	private TopicMapperDAOImpl() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Builds one MicroserviceTopicMap per kafka_topic_map row whose microservice_name equals
	 * serviceName. For example, two rows for "orders" give a list of two entries in result-set
	 * order; a non-null result always has at least one element.
	 */
	public static List<MicroserviceTopicMap> getListTopics(String serviceName) throws SQLException {
		List<MicroserviceTopicMap> topicsList = null;
		MicroserviceTopicMap topicMap = null;
		String query = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			if (null != conn) {
				query = "SELECT * FROM world.kafka_topic_map m  where m"
				        + ".microservice_name = ?";
				stmt = conn.prepareStatement(query);
				stmt.setString(1, serviceName);
				ResultSet result = stmt.executeQuery();

				// The first next() both tests for an empty result and moves to row one, so the
				// do-while reads that row before calling next() again; a plain while loop would
				// skip the first row.
				if (!result.next())
					logger.error(String
					        .format("no topics exist on the service name %s ", serviceName));
				else {
					topicsList = new ArrayList<>();
					do {
						topicMap = new MicroserviceTopicMap();
						topicMap.setMicroserviceName(result.getString("microservice_name"));
						topicMap.setTopicName(result.getString("topic_name"));
						topicMap.setMethodName(result.getString("method_name"));
						// getInt gives 0 when the column is SQL NULL.
						topicMap.setNbrConsumers(result.getInt("nbr_consumers"));
						topicsList.add(topicMap);
					}
					while (result.next());
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();
		}
		return topicsList;
	}

	/**
	 * Follows the same steps as getListTopics against kafka_topic_config, mapping nbr_partitions
	 * instead of the method name and consumer count.
	 */
	public static List<MicroserviceTopicConfig> getListTopicsConfig(String serviceName)
	        throws SQLException {
		List<MicroserviceTopicConfig> listTopicsConfig = null;
		MicroserviceTopicConfig topicConfig = null;
		String query = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			if (null != conn) {
				query = "SELECT * FROM world.kafka_topic_config c  where c"
				        + ".microservice_name = ?";
				stmt = conn.prepareStatement(query);
				stmt.setString(1, serviceName);
				ResultSet result = stmt.executeQuery();

				if (!result.next())
					logger.error(String
					        .format("no topics exist on the service name %s ", serviceName));
				else {
					listTopicsConfig = new ArrayList<>();
					do {
						topicConfig = new MicroserviceTopicConfig();
						topicConfig.setMicroserviceName(result.getString("microservice_name"));
						topicConfig.setTopicName(result.getString("topic_name"));
						topicConfig.setNbrPartitions(result.getInt("nbr_partitions"));
						listTopicsConfig.add(topicConfig);
					}
					while (result.next());
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();
		}
		return listTopicsConfig;
	}

	/**
	 * Sets topic_subscribed to 1 and updated_date to the database's current time on rows matching
	 * the object's microservice and topic names; matching zero rows is not reported. A null
	 * argument raises NullPointerException inside the try, which is caught and printed.
	 */
	public static void updateTopicsSubscribed(MicroserviceTopicMap kafkaTopicMapVO) throws SQLException {
		String updateSql = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = getConnection();
			if (null != conn) {
				// The table has no schema prefix, so it resolves against the connection's default
				// database, world, taken from the URL.
				updateSql = "UPDATE kafka_topic_map  set topic_subscribed = 1 , "
				        + "updated_date = sysdate()  where microservice_name = ? "
				        + " and topic_name = ? ";
				pstmt = conn.prepareStatement(updateSql);
				pstmt.setString(1, kafkaTopicMapVO.getMicroserviceName());
				pstmt.setString(2, kafkaTopicMapVO.getTopicName());
				pstmt.executeUpdate();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (pstmt != null) pstmt.close();
			if (conn != null) conn.close();
		}
	}

	/**
	 * Opens a new connection on every call, and the caller owns and closes it; returns null if the
	 * driver class is missing or the connection fails, which each caller tests before querying.
	 */
	public static Connection getConnection() throws SQLException {
		Connection conn = null;
		try
		{
			// Loading the Connector/J class registers the driver with DriverManager before
			// getConnection looks one up.
			Class.forName("com.mysql.cj.jdbc.Driver").newInstance();

			conn = DriverManager
			        .getConnection(
			                "jdbc:mysql://localhost:3306/world?useUnicode=true&characterEncoding=UTF-8",
			                "root", "<DB_PASSWORD>");

		}
		catch (
		        Exception ex) {
			ex.printStackTrace();
		}
		return conn;
	}
}
