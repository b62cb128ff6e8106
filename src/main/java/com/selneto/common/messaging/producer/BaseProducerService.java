package com.selneto.common.messaging.producer;

/**
 * Base Producer Service
 *
 */
public interface BaseProducerService {

	/**
	 * Implementations serialize the event themselves; the shown one swallows send errors.
	 */
	public void send(Object event);

	/**
	 * Closing the producer.
	 */
	public void close();



}
