package com.alvotro.argo.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the stand-in central server (HTTP on port 80, tickets on port 10001) and a stand-in
 * media server, all on one host. Arguments: JDBC URL of the database, host, media server port,
 * and optionally a recordings file of "obj type from to" lines (epoch seconds).
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		CentralServer central = new CentralServer(args[1], 80, 10001, args[0]);
		MediaServer media = new MediaServer(args[1], Integer.parseInt(args[2]), central);
		if (args.length > 3) {
			for (String line : Files.readAllLines(Paths.get(args[3]))) {
				String[] r = line.trim().split("\\s+");
				if (r.length == 4) {
					media.record(r[0], r[1], Long.parseLong(r[2]), Long.parseLong(r[3]));
				}
			}
		}
		System.out.println("Stand-ins: central server on " + args[1] + ":80 and :10001, media server on " + args[1] + ":" + args[2]);
	}
}
