/*
 * Kafka log producer shared by the whole service through getInstance. Each logging call wraps the
 * object, description, level and priority in a LogDetails, together with the current date and the
 * service details gathered once at construction. Gson turns that into JSON, which goes out through
 * the inherited sendMessageKafka. Only ERROR records carry a priority; the other levels pass null.
 */
package com.selneto.common.log.producer.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selneto.common.log.entity.LogDetails;
import com.selneto.common.log.entity.ServiceDetails;
import com.selneto.common.log.producer.BaseLogProducer;
import com.selneto.common.log.producer.LogProducerService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

public class KafkaLogProducerImpl extends LogProducerService implements BaseLogProducer {
	
	/**
	 * Volatile so that the double-checked lock in getInstance never hands out a partly built
	 * instance.
	 */
	private volatile static KafkaLogProducerImpl kafkaLog; //Singleton
	private final Gson gson = new Gson();
	/**
	 * Static, so each construction overwrites it; every record refers to this one object.
	 */
	private static ServiceDetails serviceDet;
	private static Object lock = new Object();

	public KafkaLogProducerImpl() {
		super();
		serviceDet = getServiceDetails();
		// serviceName was filled in by the superclass constructor, which has already run.
		serviceDet.setServiceName(serviceName);
	}
	
	public static KafkaLogProducerImpl getInstance() {
		if (kafkaLog == null) {
			synchronized (lock) {
				if (kafkaLog == null) {
					kafkaLog = new KafkaLogProducerImpl();
				}
			}
		}
		return kafkaLog;
	}

	private void handleSendMessage(LogDetails.Level lvl, Object obj, String desc, LogDetails.Priority prty) {
		LogDetails logDet = new LogDetails();
		logDet.setPriority(prty);
		logDet.setLevel(lvl);
		logDet.setDescription(desc);
		logDet.setObj(obj);
		logDet.setServiceDet(serviceDet);
		logDet.setDateSend(new Date());

		// convert java object to JSON format
		JsonObject jsonMessage = gson.toJsonTree(logDet).getAsJsonObject();
		sendMessageKafka(jsonMessage);
	}

	private ServiceDetails getServiceDetails() {
		ServiceDetails serverDet = new ServiceDetails();
		try {
			InetAddress ip = InetAddress.getLocalHost();
			int port = 0;
			String ipAddress = "";
			String hostName = "";

			// Binding port 0 lets the system choose a free port, which is recorded and then
			// released when the socket closes.
			try (ServerSocket serverSocket = new ServerSocket(0)) {
				port = serverSocket.getLocalPort();

				ipAddress = ip.getHostAddress();
				hostName = ip.getHostName();

			}
			serverDet.setServerIP(ipAddress);
			serverDet.setServerPort(port);
			serverDet.setServerHost(hostName);
		} catch (Exception e) {
			System.err.println(new StringBuilder("Error in OrderProducerService class getServerDetails ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return serverDet;
	}

	@Override
	public void error(LogDetails.Priority priority, Object obj, String desc) {
		handleSendMessage(LogDetails.Level.ERROR, obj, desc, priority);

	}

	@Override
	public void error(LogDetails.Priority priority, Object obj, String desc, Throwable t) {
		// The Throwable's stack trace, with its causes, follows the description.
		StringWriter stackTrace = new StringWriter();
		// For example, desc "Failed" and an exception with a cause give "Failed", a newline, then
		// the full trace including its Caused by section.
		t.printStackTrace(new PrintWriter(stackTrace));
		handleSendMessage(LogDetails.Level.ERROR, obj, new StringBuilder(desc).append("\n").append(stackTrace).toString(), priority);

	}
	
	@Override
	public void warning(Object obj, String desc) {
		handleSendMessage(LogDetails.Level.WARNING, obj, desc, null);
		
	}

	@Override
	public void info(Object obj, String desc) {
		handleSendMessage(LogDetails.Level.INFO, obj, desc, null);
		
	}

	@Override
	public void debug(Object obj, String desc) {
		handleSendMessage(LogDetails.Level.DEBUG, obj, desc, null);
		
	}

	@Override
	public void trace(Object obj, String desc) {
		handleSendMessage(LogDetails.Level.TRACE, obj, desc, null);
		
	}

}
