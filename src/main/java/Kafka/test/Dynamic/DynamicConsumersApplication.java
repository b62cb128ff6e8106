package Kafka.test.Dynamic;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DynamicConsumersApplication {
	public static void main(String[] args) {
		// A startup failure is printed to stderr and main returns normally instead of rethrowing.
		try {
			SpringApplication.run(DynamicConsumersApplication.class, args);
		} catch (Exception e) {
			System.err.println(new StringBuilder("Error in DynamicConsumersApplication class Main ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}
}
