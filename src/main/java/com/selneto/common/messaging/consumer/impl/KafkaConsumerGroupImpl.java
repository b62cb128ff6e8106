package com.selneto.common.messaging.consumer.impl;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selneto.common.base.BaseService;
import com.selneto.common.messaging.consumer.BaseConsumerGroup;
import com.selneto.common.messaging.entity.Consumer;
import com.selneto.common.messaging.entity.MicroserviceTopicMap;
import com.selneto.common.serializer.JsonObjectDeserializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaConsumerGroupImpl extends BaseService implements BaseConsumerGroup {

	// General
	private List<KafkaConsumer<String, JsonObject>> consumers;
	private String topic;
	private String groupName;
	private Thread consumerThread;
	private List<ExecutorService> listExecutorService;
	private int maxPollRecords;
	private ThreadPoolExecutor executor;
	private Object serviceClassName;
	private volatile boolean running = true;
	private volatile boolean paused;
	private String methodName;

	// Consumer property
	private Properties kafkaProps = new Properties();

	public KafkaConsumerGroupImpl(MicroserviceTopicMap topicMap, Consumer dynConsumer) {

		// Offsets are committed only by the explicit commitAsync calls. The interval below has no
		// effect while auto commit is off.
		kafkaProps.put(ENABLE_AUTO_COMMIT_CONFIG, "false"); 
		kafkaProps.put(AUTO_COMMIT_INTERVAL_MS_CONFIG, 1000);
		kafkaProps.put(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName()); 
		kafkaProps.put(VALUE_DESERIALIZER_CLASS_CONFIG, JsonObjectDeserializer.class.getName()); 
		// A new group with no committed offset starts from the beginning of each partition.
		kafkaProps.put(AUTO_OFFSET_RESET_CONFIG, "earliest");
		try {
			topic = topicMap.getTopicName();
			methodName = topicMap.getMethodName();
			maxPollRecords =  dynConsumer.getMaxPollRecords();
			serviceClassName = dynConsumer.getServiceClassName();
			
			// The group id is topic and method name, e.g. "orders" and "handle" give
			// "orders_handle". Maps with the same pair share one group and split its partitions.
			groupName = topic + "_" + methodName;
			
			kafkaProps.put(BOOTSTRAP_SERVERS_CONFIG, dynConsumer.getServerIp()+":"+dynConsumer.getServerPort()); 
			kafkaProps.put(GROUP_ID_CONFIG, groupName);  
			kafkaProps.put(MAX_POLL_RECORDS_CONFIG, maxPollRecords);  
			
			consumers = new ArrayList<>();
			listExecutorService = new ArrayList<>();
			// Core size 1, at most maxPollRecords threads and a queue of maxPollRecords tasks.
			// With 50 that means up to 50 running plus 50 waiting invocations; one more runs on
			// the polling thread that submits it.
			executor = new ThreadPoolExecutor(1, maxPollRecords, 30000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(maxPollRecords), new ThreadPoolExecutor.CallerRunsPolicy());

			//Allocate the consumer in number of the partition
			this.executeConsumerGroup();						
		} catch (Exception e) {
			// Errors here are only logged, so the object may be left with some fields unset and no
			// consumers.
			System.err.println("Error KafkaConsumerGroupImpl class startConsuming " + e.getMessage());
			e.printStackTrace();
		}
	} 
	
	private void executeConsumerGroup() {
		
		try {
			// Creates one consumer for each partition not yet assigned: a 6-partition topic with 4
			// partitions assigned gives two new consumers. A new group has no members, so on first
			// call the start value is 0. If the partition lookup fails it returns 0 and nothing is
			// created.
			for (int i = this.returnNbrPartitionsConsumers(); i < this.returnNbrPartitionsKafkaTopic(); i++) {
				
				 KafkaConsumer<String, JsonObject> consumer = new KafkaConsumer<>(kafkaProps);
				    
				 consumer.subscribe(Collections.singletonList(topic));
				 ExecutorService executorService = Executors.newSingleThreadExecutor();
		         executorService.execute(() -> {
					try {
						// Once stopConsuming clears the shared flag, every loop ends after its
						// current poll returns.
						startConsuming(consumer, serviceClassName);
					} catch (Exception e) {
						System.err.println("Error start Consuming : " + e.getMessage());
					}
					
		         });
		         listExecutorService.add(executorService);
		         consumers.add(consumer);	
			}
		} catch (Exception e) {
			System.err.println("Error KafkaConsumerGroupImpl class startConsuming " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	private void startConsuming( KafkaConsumer<String, JsonObject> consumer, Object myObject) {

		// A KafkaConsumer allows one thread at a time: only this thread touches the consumer.
		// pause(), resume() and stopConsuming() set a flag and wake the poll, and the change is
		// made here.
		while (running) {
			try {
				// Applied at each turn, so partitions that a rebalance assigns are paused from the next.
				if (paused)
					consumer.pause(consumer.assignment());
				else
					consumer.resume(consumer.paused());
				System.out.println("looping on consumer: " + consumer.groupMetadata().memberId() + " time:" + LocalTime.now());
				// Wait for messages
				ConsumerRecords<String, JsonObject> records;
				// Blocks for up to 20 seconds when no records arrive, unless woken up.
				records = consumer.poll(Duration.ofSeconds(20));
				String partition = "";
				List<Future<?>> invocations = new ArrayList<>();
				for (ConsumerRecord<String, JsonObject> record : records) {
					String groupId = consumer.groupMetadata().groupId();
					partition = "partition[" + record.partition() + "/" + record.offset() + "]";
						
					System.out.println("Info group["+groupId+"]groupId[" + consumer.groupMetadata().memberId() + "]Topic[" + topic + "]partition[" + record.partition() + "/" + record.offset() + "] message: " + record.value());
						
					JsonObject jsonObject = new Gson().fromJson(String.valueOf(record.value()), JsonObject.class);

					// The service object needs a public method with this name taking (String,
					// JsonObject). Otherwise NoSuchMethodException reaches the outer catch and the
					// batch is not committed.
					Method method = myObject.getClass().getMethod(methodName, String.class, JsonObject.class);
					
					System.out.println("Before invoke " + partition);
					// The target method runs on the shared pool, not on this thread. The commit
					// after the loop waits for these invocations to finish.
					invocations.add(executor.submit(() -> {
						try {
							method.invoke(myObject, topic, jsonObject);
						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
							e.printStackTrace();
						}
					}));
					
					System.out.println("After invoke " + partition);
				}
				// Commit after processing
				for (Future<?> invocation : invocations)
					invocation.get();
				consumer.commitAsync();
			} catch (WakeupException e) {
				// Woken by pause(), resume() or stopConsuming(): the loop applies the change.
			} catch (Exception e) {
				System.err.println("Error KafkaConsumerGroupImpl class startConsuming " + e.getMessage());
				e.printStackTrace();
			}
		
		}
		consumer.close();

	}
	
	/**
	 * Start the consumer thread
	 * @param myObject
	 */
	public void startConsuming(Object myObject) {

		// Polls every consumer one after another on a single thread and invokes the method
		// synchronously. The loop runs until stopConsuming clears the running flag.
		consumerThread = new Thread(() -> {
			while (running) {
				try {
					for (KafkaConsumer<String, JsonObject> consumer : consumers) {
						System.out.println("looping on consumer: " + consumer.groupMetadata().memberId() + " time:" + LocalTime.now());
						// Wait for messages
						ConsumerRecords<String, JsonObject> records;
						records = consumer.poll(Duration.ofSeconds(20));
						
						String partition = "";
						// Process received messages
						for (ConsumerRecord<String, JsonObject> record : records) {
							String groupId = consumer.groupMetadata().groupId();
							partition = "partition[" + record.partition() + "/" + record.offset() + "]";
							
							JsonObject jsonObject = new Gson().fromJson(String.valueOf(record.value()), JsonObject.class);

							Method method = myObject.getClass().getMethod(methodName, String.class, JsonObject.class);
							System.out.println("Before invoke " + partition);
								try {
									method.invoke(myObject, topic, jsonObject);
								} catch (Exception e1) {
									System.err.println("Error invoking method: " + e1.getMessage());
								}
							
							System.out.println("after invoke " + partition);
							
						}
						// Commit after processing
						System.out.println("Before commit " + partition + " time:" + LocalTime.now());
						consumer.commitAsync();
						System.out.println("After commit " + partition + " time:" + LocalTime.now());
					}
						

				} catch (InterruptException  e) {
					// An interrupt while running is skipped and polling goes on. After stop it
					// ends the thread.
					if (running)
						continue;
					System.out.println("Error KafkaConsumerGroupImpl class thread interrupted: " + e.getMessage());
					break;

				} catch (Exception e) {
					System.err.println("Error KafkaConsumerGroupImpl class startConsuming " + e.getMessage());
					e.printStackTrace();
					continue;
				}

			}
			
		});
		consumerThread.setName(groupName);
		consumerThread.start();
	}
	
	/**
	 * Check and allocate a new consumer if the number of partition in Kafka topic is increased
	 */
	@Override
	public void checkIncreaseNbPartitions() {
		try {
			int nbrPartitionsConsumers = this.returnNbrPartitionsConsumers();
			int nbrPartitionsKafkaTopic = this.returnNbrPartitionsKafkaTopic();
			//Reallocate a new consumer
			if ( nbrPartitionsConsumers < nbrPartitionsKafkaTopic) 
				executeConsumerGroup();
				
		} catch (Exception e) {
			System.err.println("Error KafkaConsumerGroupImpl class checkIncreaseNbPartitions: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private int returnNbrConsumers() throws Exception  {
		int numConsumers = 0;
		for (KafkaConsumer<String, JsonObject> consumer : consumers) 
			numConsumers += consumer.subscription().size();
		return numConsumers;
	}
	
	private int returnNbrPartitionsConsumers() throws Exception  {
		int nbrPartitions = 0;
		// Asked of the group coordinator, since only the polling threads may touch the consumers.
		// This is only the partitions it has handed to the group's members so far.
		try (AdminClient adminClient = AdminClient.create(kafkaProps)) {
			for (MemberDescription member : adminClient.describeConsumerGroups(Collections.singleton(groupName)).describedGroups().get(groupName).get().members())
				nbrPartitions += member.assignment().topicPartitions().size();
		}
		return nbrPartitions;
	}
	
	private int returnNbrPartitionsKafkaTopic() throws Exception {
		
		int nbrPartitions = 0;
		// Create AdminClient, closed when done
		try (AdminClient adminClient = AdminClient.create(kafkaProps)) {
	        
	        // Describe the Kafka topic
	        KafkaFuture<TopicDescription> topicDescriptionFuture = adminClient.describeTopics(Collections.singleton(topic)).values().get(topic);
	        TopicDescription topicDescription = topicDescriptionFuture.get();
	        // Get partition count
	        nbrPartitions = topicDescription.partitions().size();

	        System.out.println("Number of partitions for topic " + topic + ": " + nbrPartitions);
	        
		} catch (Exception e) {
			System.err.println("Error KafkaConsumerGroupImpl class returnNbrPartitionsKafkaTopic: " + e.getMessage());
			e.printStackTrace();
		} 
        
        // Stays 0 when the topic cannot be described.
        return nbrPartitions;
		
	}

	@Override
	public void stopConsuming() {
		
		// Signal the consumer thread to stop
		running = false;
		try {
			
			for (KafkaConsumer<String, JsonObject> consumer : consumers) 
				consumer.wakeup();

			// cleanup: each polling thread closes its consumer as its loop ends
			for(ExecutorService executorService : listExecutorService) {
				 executorService.shutdown();
				 executorService.awaitTermination(60, TimeUnit.SECONDS);
			}
			
			 // Lets queued invocations finish without waiting for them to finish.
			 executor.shutdown();
			
			System.out.println("Info KafkaConsumerGroupImpl Group["+groupName+"] Topic["+topic+"] STOP Consuming ");
				
		} catch (Exception e) {
			System.err.println("Error stopping consumer thread: " + e.getMessage());
		}
	
	}

	@Override
	public void pause() {
		
		paused = true;
		for ( int i = 0; i < consumers.size(); i++) {
			KafkaConsumer<String, JsonObject> consumer = consumers.get(i);
			// The polling thread pauses the partitions that it holds.
			consumer.wakeup();	
		}						
		System.out.println("Info KafkaConsumerGroupImpl Group["+groupName+"] Topic["+topic+"] PAUSE ");
	}

	@Override
	public void resume() {
		
		paused = false;
		for ( int i = 0; i < consumers.size(); i++) {
			KafkaConsumer<String, JsonObject> consumer = consumers.get(i);
			// The polling thread resumes the partitions that it paused.
			consumer.wakeup();
		}		
		System.out.println("Info KafkaConsumerGroupImpl Group["+groupName+"] Topic["+topic+"] RESUME ");
		
	}
	
}
