package Kafka.test.Dynamic;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DynamicConsumersApplicationTests {

	/**
	 * Passes if the Spring application context starts without throwing.
	 */
	@Test
	void contextLoads() {
	}

}
