/*
 * Starts the Felix framework as a child process and sends "scr:info" for each listed component
 * through its shell until all are ACTIVE with their expected service. It then lets the framework
 * run a few seconds over the fixture and stops it with "stop 0". It fails if any output written
 * after startup contains "Exception".
 */
package com.alvotro.argo.launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvotro.argo.testdb.TestDb;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

public class LaunchTest {

	/**
	 * Each pair is a component's implementation class and the service interface it must register.
	 */
	private static final String[][] COMPONENTS = {
			{ "com.alvotro.argo.internal.ObjectManagerDataProvider", "com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider" },
			{ "com.alvotro.argo.internal.MemCachedOMDataProvider", "com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider" },
			{ "com.alvotro.argo.internal.SimulatedOM", "com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider" },
			{ "com.alvotro.argo.internal.ElogDataProvider", "com.alvotro.argo.elog.api.IElogDataProvider" },
			{ "com.alvotro.argo.internal.ViewManager", "com.alvotro.argo.viewmanager.IViewManager" },
			{ "com.alvotro.argo.media.internal.MediaProvider", "com.alvotro.argo.media.api.IMediaProvider" },
			{ "com.alvotro.argo.stat.internal.ArgoStat", "com.alvotro.argo.stat.IArgoStat" } };

	private static boolean allActive(String output) {
		for (String[] component : COMPONENTS) {
			// Matches one component's description block. It may not run into the next "Component
			// Description", and it must reach State ACTIVE and a numbered Service with the
			// interface in brackets. DOTALL lets the match span lines.
			Pattern active = Pattern.compile("Component Description: " + Pattern.quote(component[0])
					+ "\n((?!Component Description).)*?State:\\s+ACTIVE\\s+Service:\\s+\\d+ \\[" + Pattern.quote(component[1]) + "\\]", Pattern.DOTALL);
			if (!active.matcher(output).find()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void felixStartsEveryComponentWithItsService() throws Exception {
		TestDb.reset(TestDb.TREE);
		Process felix = new ProcessBuilder("java", "-Dfelix.config.properties=file:conf/config.properties",
				"-Dfelix.system.properties=file:conf/system.properties", "-jar", "target/felix.jar")
				.redirectErrorStream(true).start();
		// StringBuffer because the reader thread appends while the test thread reads.
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (InputStream in = felix.getInputStream()) {
				byte[] buf = new byte[4096];
				// Reading stops at end of stream (-1); a read error also ends the thread.
				for (int n; (n = in.read(buf)) > 0;) {
					output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.start();
		OutputStream shell = felix.getOutputStream();
		try {
			// Up to 60 rounds one second apart. The queries are sent again each round, because
			// earlier answers may predate activation.
			for (int i = 0; i < 60 && !allActive(output.toString()); i++) {
				Thread.sleep(1000);
				for (String[] component : COMPONENTS) {
					shell.write(("scr:info " + component[0] + "\n").getBytes(StandardCharsets.UTF_8));
				}
				shell.flush();
			}
			assertTrue(output.toString(), allActive(output.toString()));
			// Only output after this point is searched for exceptions, so startup noise does not
			// count.
			int started = output.length();
			Thread.sleep(5000); // a few polling rounds over the fixture
			shell.write("stop 0\n".getBytes(StandardCharsets.UTF_8));
			shell.flush();
			// The framework must exit within 30 seconds of "stop 0".
			assertTrue(felix.waitFor(30, TimeUnit.SECONDS));
			// Joining the reader collects the last output before the check.
			reader.join(5000);
			assertFalse(output.toString(), output.substring(started).contains("Exception"));
		} finally {
			// Kills the process whatever the outcome, so no framework outlives the test.
			felix.destroyForcibly();
		}
	}
}
