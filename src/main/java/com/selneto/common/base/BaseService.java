/*
 * Gives every subclass the one shared Kafka log producer as the static field log.
 */
package com.selneto.common.base;

import com.selneto.common.log.producer.impl.KafkaLogProducerImpl;

public class BaseService {
	
	protected BaseService() {}
	
	protected final static KafkaLogProducerImpl log = KafkaLogProducerImpl.getInstance();

}
