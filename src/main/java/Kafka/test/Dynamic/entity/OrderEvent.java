package Kafka.test.Dynamic.entity;

/**
 * The event that OrderController publishes to the topic of an order.
 */
public class OrderEvent {

	/**
	 * For Login and Logout the tests expect status "DONE" and message "<name> order".
	 */
	private String status;
	private String message;
	private Order order;

	public OrderEvent() {
		super();
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

}
