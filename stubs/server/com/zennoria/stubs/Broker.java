// Stand-in for the app's push broker: an in-process MQTT broker (moquette) on 127.0.0.1, config kept in code.
package com.zennoria.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

public class Broker {
	private final Server server = new Server();
	private final int port;

	private Broker(int port) throws Exception {
		if (port == 0) try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		this.port = port;
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", "" + port);
		p.setProperty("websocket_port", "disabled");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("telemetry_enabled", "false");
		server.startServer(new MemoryConfig(p));
	}

	public static Broker start(int port) {
		try {
			return new Broker(port);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String url() {
		return "tcp://127.0.0.1:" + port;
	}

	public void stop() {
		server.stopServer();
	}
}
