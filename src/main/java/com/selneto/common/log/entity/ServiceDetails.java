package com.selneto.common.log.entity;

/**
 * The service that sends a log record: its name, IP, host and port.
 */
public class ServiceDetails {

	/**
	 * The tests compare this with spring.kafka.service.name.
	 */
	private String serviceName;
	private String serverIP;
	/**
	 * An int here, while ServerDetails keeps its port as a String.
	 */
	private int serverPort;
	private String serverHost;

	public ServiceDetails() {
		super();
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

}
