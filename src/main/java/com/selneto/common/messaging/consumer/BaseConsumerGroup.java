/*
 * Controls one running consumer group; DynamicConsumerService calls stopConsuming when the group's
 * row disappears.
 */
package com.selneto.common.messaging.consumer;

public interface BaseConsumerGroup {
	public void checkIncreaseNbPartitions();

	public void stopConsuming();
	
	public void pause();
	
	public void resume();
}
