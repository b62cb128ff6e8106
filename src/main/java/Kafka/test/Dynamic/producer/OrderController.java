/*
 * Handles POST /Kafka/api/test/orders. An order named Login or Logout becomes an OrderEvent, which
 * is published to the topic of the same name and logged through the shared Kafka log producer. The
 * producer is a static field that each constructor call reassigns, with the two topics and their
 * partition counts given up front. The reply echoes the send status, or an empty status when the
 * name matches neither topic.
 */
package Kafka.test.Dynamic.producer;

import Kafka.test.Dynamic.entity.Order;
import Kafka.test.Dynamic.entity.OrderEvent;

import com.selneto.common.base.BaseService;
import com.selneto.common.log.entity.LogDetails;
import com.selneto.common.messaging.producer.DynamicProducerService;

import java.util.HashMap;
import java.util.UUID;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/Kafka/api/test")
public class OrderController extends BaseService {

    private static DynamicProducerService kafkaProducer;

    public OrderController() {
        try {
            // topic name -> number of partitions
            HashMap<String, Integer> topics = new HashMap<String, Integer>();
            topics.put("Login", 3);
            topics.put("Logout", 8);
            // If this throws, the error is printed and construction still succeeds.
            kafkaProducer = new DynamicProducerService(topics);
        } catch (Exception e) {
            System.err.println(new StringBuilder("Error OrderController ").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    @PostMapping("/orders")
    public String placeOrder(@RequestBody Order order) {
        // Stays empty for any other name, which gives the reply "Message status  ..." with two
        // spaces.
        String status = "";

        // Matching is case-sensitive; an order with no name matches neither topic.
        if ("Login".equals(order.getName())) {
            // A fresh random id is set on the incoming order before it is wrapped, so the
            // published event carries it.
            order.setOrderId(UUID.randomUUID().toString());
            OrderEvent orderEvent = new OrderEvent();
            orderEvent.setStatus("DONE");
            orderEvent.setMessage("Login order");
            orderEvent.setOrder(order);
            status = kafkaProducer.sendMessage("Login", orderEvent);
            log.error(LogDetails.Priority.Critical, orderEvent, status);
        }

        if ("Logout".equals(order.getName())) {
            order.setOrderId(UUID.randomUUID().toString());
            OrderEvent orderEvent = new OrderEvent();
            orderEvent.setStatus("DONE");
            orderEvent.setMessage("Logout order");
            orderEvent.setOrder(order);
            status = kafkaProducer.sendMessage("Logout", orderEvent);
            // Logout is logged twice, once at INFO and once at DEBUG, both without a priority.
            log.info(orderEvent, status);
            log.debug(orderEvent, status);
        }

        return new StringBuilder("Message status ").append(status).append(" ...").toString();
    }
}
