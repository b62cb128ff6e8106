package com.selneto.common.messaging.entity;

/**
 * The server that a consumer connects to: its type (KAFKA, KAFKA_AWS or KAFKA_AZURE), IP and port.
 */
public class ServerDetails {

	/**
	 * The setter takes any string and does not hold it to the three types above.
	 */
	private String serverType;
	private String serverIp;
	/**
	 * A String, while ServiceDetails keeps serverPort as an int.
	 */
	private String serverPort;

	public ServerDetails() {
		super();
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

}
