/*
 * Stand-in for the CASA thermostat, a device: it serves GET /gainspan/system/prov/ap_list with the
 * XML of the networks it sees, read from a data file, and listens on its socket port, printing
 * each message it gets (the notice as text, the configuration as written by writeUTF).
 *
 * Run: java stubs/server/com/galvarix/casa/stubs/ThermostatStandIn.java HTTP_PORT SOCKET_PORT stubs/server/ap_list.xml
 */
package com.galvarix.casa.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ThermostatStandIn {
	private final HttpServer http;
	private final ServerSocket socket;

	public ThermostatStandIn(int httpPort, int socketPort, final Path apList, final PrintStream out)
			throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/gainspan/system/prov/ap_list", exchange -> {
			byte[] xml = Files.readAllBytes(apList);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(xml);
			}
		});
		http.start();
		socket = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					out.println(message(client.getInputStream().readAllBytes()));
					out.flush();
				} catch (IOException e) {
					out.println("socket: " + e.getMessage());
				}
			}
		}, "thermostat-socket");
		listener.setDaemon(true);
		listener.start();
	}

	/** A writeUTF message starts with its own length; anything else is plain text. */
	private static String message(byte[] bytes) throws IOException {
		if (bytes.length >= 2 && ((bytes[0] & 0xff) << 8 | (bytes[1] & 0xff)) == bytes.length - 2) {
			return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSocketPort() {
		return socket.getLocalPort();
	}

	/** Switches the device off: neither port answers any more. */
	public void close() throws IOException {
		http.stop(0);
		socket.close();
	}

	public static void main(String[] args) throws IOException {
		ThermostatStandIn thermostat = new ThermostatStandIn(Integer.parseInt(args[0]),
				Integer.parseInt(args[1]), Paths.get(args[2]), System.out);
		System.out.println("Thermostat stand-in: ap_list on http://127.0.0.1:" + thermostat.getHttpPort()
				+ ", socket on port " + thermostat.getSocketPort());
	}
}
