package com.selneto.common.messaging.entity;

/**
 * The server that a consumer connects to: its type (KAFKA, KAFKA_AWS or KAFKA_AZURE), IP and port.
 */
public class ServerDetails {

	private String serverType;
	private String serverIp;
	private String serverPort;

	public ServerDetails() {
		super();
	}

	public String getServerType() {
		return serverType;
	}

	public String getServerIp() {
		return serverIp;
	}

	public String getServerPort() {
		return serverPort;
	}

}
