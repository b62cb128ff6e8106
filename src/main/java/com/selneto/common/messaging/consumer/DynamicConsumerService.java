/*
 * Keeps this service's running consumer groups in step with the rows that TopicMapperDAOImpl lists
 * for its service name. A Timer started by the constructor runs the sync 500 ms later and then
 * every schedulePeriod ms. When the list is not empty, each run starts a group for each listed
 * method and topic not yet running, and stops each running group no longer listed. Groups are
 * keyed by method name, an underscore and the topic name, and the map is touched only from the
 * timer thread.
 */
package com.selneto.common.messaging.consumer;

import com.selneto.common.base.BaseService;
import com.selneto.common.messaging.consumer.impl.KafkaConsumerGroupImpl;
import com.selneto.common.messaging.dao.impl.TopicMapperDAOImpl;
import com.selneto.common.messaging.entity.Consumer;
import com.selneto.common.messaging.entity.MicroserviceTopicMap;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicConsumerService extends BaseService {

	/**
	 * Key example: method sendSMS on topic Login gives sendSMS_Login; String.valueOf turns a null
	 * method name into the text null.
	 */
	private Map<String, BaseConsumerGroup> consumerGroupsMap = new HashMap<String, BaseConsumerGroup>();
	private Consumer dynConsumer;

	public DynamicConsumerService(Consumer consumer) {
		dynConsumer = consumer;

		// A new Timer runs on a non-daemon thread, so it keeps the JVM alive after startup.
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				System.out.println(String.format("Info DynamicKafkaConsumer class syncConsumerServiceDataMap run at time [%s %s]", LocalDate.now(), LocalTime.now()));
				syncConsumerServiceDataMap();
			}
		}, 500, dynConsumer.getSchedulePeriod());
	}

	private void syncConsumerServiceDataMap() {
		try {
			List<MicroserviceTopicMap> listTopicsMapVO = TopicMapperDAOImpl.getListTopics(dynConsumer.getServiceName());

			// With a null or empty list nothing is started and the stop loop is skipped too, so
			// existing groups keep running.
			if (listTopicsMapVO != null && !listTopicsMapVO.isEmpty()) {
				for (MicroserviceTopicMap topicMapVO : listTopicsMapVO) {

					String methodTopicName = new StringBuilder(String.valueOf(topicMapVO.getMethodName())).append("_")
							.append(topicMapVO.getTopicName()).toString();
					if (!consumerGroupsMap.containsKey(methodTopicName)) {
						BaseConsumerGroup consumerGroup = returnConsumerGroup(topicMapVO);
						// A null group, as for an unknown server type, is not stored, so the next
						// run tries the same row again.
						if (consumerGroup != null) {
							// Start consuming
							consumerGroupsMap.put(methodTopicName, consumerGroup);
							System.out.println(new StringBuilder(
									"Info DynamicKafkaConsumer class syncConsumerServiceDataMap method_topic[")
											.append(methodTopicName).append("] start consuming").toString());
						}
					}
				}

				// Consumer groups whose method and topic are no longer in the database are stopped
				Iterator<Map.Entry<String, BaseConsumerGroup>> consumerGroupsIterator = consumerGroupsMap.entrySet().iterator();
				// Iterator.remove lets entries be dropped during the loop without a
				// ConcurrentModificationException.
				while (consumerGroupsIterator.hasNext()) {
					Map.Entry<String, BaseConsumerGroup> consumerGroups = consumerGroupsIterator.next();
					try {
						String method_topic = consumerGroups.getKey();
						BaseConsumerGroup consumerGroup = consumerGroups.getValue();
						if (consumerGroup != null) {
							boolean validMethodTopic = false;
							for (MicroserviceTopicMap topicMapDBVO : listTopicsMapVO) {
								String methodTopicNameDB = new StringBuilder(
										String.valueOf(topicMapDBVO.getMethodName())).append("_")
										.append(topicMapDBVO.getTopicName()).toString();
								if (method_topic.equals(methodTopicNameDB)) {
									validMethodTopic = true;
									break;
								}
							}
							if (!validMethodTopic) {
								// The entry is removed before stopConsuming, so even if stopping
								// throws, later runs do not try to stop the group again.
								consumerGroupsIterator.remove();// remove it from hash map data
								System.out.println(new StringBuilder(
										"Info DynamicKafkaConsumer class updateConsumerGroups method_topic[")
												.append(method_topic).append("] STOP consuming").toString());
								consumerGroup.stopConsuming();// end consuming
							}
						}
					} catch (Exception e) {
						// Caught per entry, so one failing group does not stop the check of the
						// rest.
						System.err.println(new StringBuilder(
								"Error in DynamicKafkaConsumer class updateConsumerGroups ").append(e.getLocalizedMessage()).toString());
					}
				}
			}
		} catch (Exception e) {
			System.err.println(new StringBuilder("Error in DynamicKafkaConsumer class RUN ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	private BaseConsumerGroup returnConsumerGroup(MicroserviceTopicMap topicMapVO) {
		// Pick the consumer group implementation by server type
		BaseConsumerGroup consumerGrp = null;
		String serverType = dynConsumer.getServerType();
		try {
			// A null server type makes the switch throw NullPointerException, which the catch
			// below turns into a null result.
			switch (serverType) {
			case "KAFKA":
				System.out.println("Using Kafka local server");
				consumerGrp = new KafkaConsumerGroupImpl(topicMapVO, dynConsumer);
				break;
			case "KAFKA_AWS":
				System.out.println("Using Kafka AWS server");
				consumerGrp = new KafkaConsumerGroupImpl(topicMapVO, dynConsumer);
				break;
			case "KAFKA_AZURE":
				System.out.println("Using Kafka AZURE server");
				consumerGrp = new KafkaConsumerGroupImpl(topicMapVO, dynConsumer);
				break;
			default:
				System.out.println("Not using any type of server");
			}
		} catch (Exception e) {
			System.err.println(String.format("Error in DynamicKafkaConsumer class getConsumerGroup %s ", e.getMessage()));
			e.printStackTrace();
		}

		return consumerGrp;
	}

}
