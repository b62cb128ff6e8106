package com.selneto.common.messaging.dao;

/**
 * This interface represent the Data Access Object for the topic mappings.
 *
 */
public interface TopicMapperDAO {

}
