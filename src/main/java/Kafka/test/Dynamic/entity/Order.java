package Kafka.test.Dynamic.entity;

/**
 * An order placed over REST; OrderController gives it a new orderId.
 */
public class Order {

	private String name;
	/**
	 * The tests expect a non-empty orderId in each published event.
	 */
	private String orderId;

	public Order() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

}
