/*
 * Prints each message it is handed, prefixed by the method name and topic. The two method names
 * match the method_name values the tests insert into world.kafka_topic_map.
 */
package Kafka.test.Dynamic.consumer;

import com.google.gson.JsonObject;

public class MyClass {

    public MyClass() {
    }

    public void sendEMAIL(String topic, JsonObject msg) throws Exception {
        System.out.println(new StringBuilder("My classs sendEMAIL ").append(topic).append(", message = ").append(msg).toString());
    }

    public void sendSMS(String topic, JsonObject msg) {
        System.out.println(new StringBuilder("My classs sendSMS topic = ").append(topic).append(", message = ").append(msg).toString());
    }
}
