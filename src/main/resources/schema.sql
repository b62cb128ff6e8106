-- Database world and the tables that TopicMapperDAOImpl reads and writes.
CREATE DATABASE IF NOT EXISTS world;

CREATE TABLE IF NOT EXISTS world.kafka_topic_map (
	microservice_name VARCHAR(255) NOT NULL,
	topic_name VARCHAR(255) NOT NULL,
	method_name VARCHAR(255),
	nbr_consumers INT,
	topic_subscribed TINYINT,
	updated_date DATETIME
);

CREATE TABLE IF NOT EXISTS world.kafka_topic_config (
	microservice_name VARCHAR(255) NOT NULL,
	topic_name VARCHAR(255) NOT NULL,
	nbr_partitions INT
);
