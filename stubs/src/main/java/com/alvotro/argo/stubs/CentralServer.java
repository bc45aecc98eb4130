package com.alvotro.argo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the central server (the address of the setting argo.central.host). Its HTTP API
 * /api/privcall.php takes function=addObject&type=camera&nodeid=...&attributes={...}, adds the
 * camera under that node to the database (with the attributes a camera needs until it is set
 * up) and answers {"code":200,"obj":"<new id>"}; a bad request
 * gets another code and an error text. Its ticket service answers each <TICKETREQ>, ended by
 * 0x1A, with a new <TICKETRSP TICKET="..."/> ended by 0x1A, and remembers the tickets it issued.
 */
public class CentralServer implements Closeable {

	private final String jdbcUrl;
	private final HttpServer http;
	private final ServerSocket ticketService;
	private final Set<String> tickets = ConcurrentHashMap.newKeySet();

	public CentralServer(String host, int httpPort, int ticketPort, String jdbcUrl) throws IOException {
		this.jdbcUrl = jdbcUrl;
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/api/privcall.php", this::privcall);
		http.start();
		ticketService = new ServerSocket(ticketPort, 50, InetAddress.getByName(host));
		Thread tickets = new Thread(this::serveTickets, "ticket service");
		tickets.setDaemon(true);
		tickets.start();
	}

	public boolean issued(String ticket) {
		return tickets.contains(ticket);
	}

	private void privcall(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			if (!"addObject".equals(form.get("function")) || !"camera".equals(form.get("type"))) {
				throw new IllegalArgumentException("Unknown function or type");
			}
			String node = form.get("nodeid");
			if (node == null || !node.matches("\\d+")) {
				throw new IllegalArgumentException("Bad nodeid: " + node);
			}
			answer.put("obj", addCamera(Integer.parseInt(node), new JSONObject(form.get("attributes"))));
			answer.put("code", 200);
		} catch (Exception e) {
			answer.put("code", 400);
			answer.put("error", e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String addCamera(int node, JSONObject attributes) throws Exception {
		try (Connection c = DriverManager.getConnection(jdbcUrl)) {
			c.setAutoCommit(false);
			PreparedStatement insert = c.prepareStatement("INSERT INTO _objs(name, otype, subtype, node_id)"
					+ " SELECT ?, 'D', 'C', obj FROM _objs WHERE obj = ? AND otype = 'D' AND subtype = 'N' RETURNING obj");
			insert.setString(1, attributes.optString("NAME", attributes.optString("HWID")));
			insert.setInt(2, node);
			ResultSet rs = insert.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException("No such node: " + node);
			}
			int id = rs.getInt(1);
			// a new camera is neither archiving nor steerable until it is set up
			JSONObject camera = new JSONObject().put("NAME", attributes.optString("HWID")).put("OBJID", id)
					.put("ARCHSTATE", "off").put("POSITIONCTL", "none").put("STAT_UPTIME_SEC", "0");
			for (String key : attributes.keySet()) {
				camera.put(key, attributes.get(key));
			}
			PreparedStatement attr = c.prepareStatement("INSERT INTO _obj_attr(obj, attr, val) VALUES (?, ?, ?)");
			for (String key : camera.keySet()) {
				attr.setInt(1, id);
				attr.setString(2, key);
				attr.setString(3, camera.get(key).toString());
				attr.executeUpdate();
			}
			c.commit();
			return String.valueOf(id);
		}
	}

	private void serveTickets() {
		while (!ticketService.isClosed()) {
			try (Socket client = ticketService.accept()) {
				InputStream in = client.getInputStream();
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1 && b != 0x1A;) {
					request.write(b);
				}
				String reply = "<TICKETRSP ERROR=\"Bad request\"/>";
				if (request.toString(StandardCharsets.UTF_8).startsWith("<TICKETREQ>")) {
					String ticket = UUID.randomUUID().toString();
					tickets.add(ticket);
					reply = "<TICKETRSP TICKET=\"" + ticket + "\"/>";
				}
				client.getOutputStream().write((reply + (char) 0x1A).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// connection lost or service closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		http.stop(0);
		ticketService.close();
	}
}
