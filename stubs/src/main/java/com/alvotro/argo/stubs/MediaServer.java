package com.alvotro.argo.stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in for a node's media server, spoken to RTSP-style. XSNAPSHOT answers a blank JPEG to a
 * request that carries a ticket the central server issued; XCOVERAGE2 answers, for the requested
 * objects (objs=[..]) and times (start, end), the JSON object id -> type (R, A, M, E, K) -> list
 * of {from, to}, cut from its own recordings list. Times are epoch seconds.
 */
public class MediaServer implements Closeable {

	private final ServerSocket server;
	private final CentralServer central;
	private final List<String[]> recordings = new CopyOnWriteArrayList<String[]>();

	public MediaServer(String host, int port, CentralServer central) throws IOException {
		this.central = central;
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread serve = new Thread(this::serve, "media server");
		serve.setDaemon(true);
		serve.start();
	}

	/** Adds a recording of the given type (R, A, M, E or K) of an object. */
	public void record(String obj, String type, long from, long to) {
		recordings.add(new String[] { obj, type, String.valueOf(from), String.valueOf(to) });
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
				String[] request = in.readLine().split(" ");
				String cseq = "0";
				for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
					if (line.startsWith("CSeq:")) {
						cseq = line.substring(5).trim();
					}
				}
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : request[1].substring(request[1].indexOf('?') + 1).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				answer(client.getOutputStream(), cseq, request[0], query);
			} catch (Exception e) {
				// connection lost or server closed
			}
		}
	}

	private void answer(OutputStream out, String cseq, String method, Map<String, String> query) throws IOException {
		String status = "200 OK";
		String type = null;
		byte[] body = new byte[0];
		if (method.equals("XSNAPSHOT") && central.issued(query.get("authorizationid"))) {
			boolean downscale = "1".equals(query.get("downscale"));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(downscale ? 160 : 640, downscale ? 120 : 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			type = "image/jpeg";
			body = jpeg.toByteArray();
		} else if (method.equals("XSNAPSHOT")) {
			status = "401 Unauthorized";
		} else if (method.equals("XCOVERAGE2")) {
			type = "application/json";
			body = coverage(query.get("objs").replaceAll("[\\[\\]]", "").split(","), Long.parseLong(query.get("start")),
					Long.parseLong(query.get("end"))).toString().getBytes(StandardCharsets.UTF_8);
		} else {
			status = "405 Method Not Allowed";
		}
		String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n"
				+ (type == null ? "" : "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n") + "\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private JSONObject coverage(String[] objs, long start, long end) {
		JSONObject result = new JSONObject();
		for (String obj : objs) {
			JSONObject types = new JSONObject();
			for (String[] r : recordings) {
				long from = Math.max(start, Long.parseLong(r[2]));
				long to = Math.min(end, Long.parseLong(r[3]));
				if (r[0].equals(obj) && from < to) {
					types.append(r[1], new JSONObject().put("from", from).put("to", to));
				}
			}
			result.put(obj, types);
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
