/*
 * Checks the device server's lifecycle across separate JVMs. java() builds a ProcessBuilder for a
 * main class with the test's classpath and the working folder as the native library path.
 * listening() tests whether something accepts connections on loopback port 10025. The test first
 * stops any server left on that port and starts a fresh one. It checks that the client counts nine
 * devices. It then runs "restart" and expects the old process to end while the new one serves.
 * Finally it runs "stop" and expects the restarted server to exit with code 0. The finally block
 * destroys whichever processes are still alive.
 */
package pde.remote.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.waitFor;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pde.remote.client.PdeRemClient;

/**
 * The device server in its own JVM with the device stand-in, the client check against it, and
 * "PdeRemServer restart" and "stop".
 */
public class PdeRemServerTest {

	private static ProcessBuilder java(Class<?> main, String... args) {
		// The five fixed slots are the launcher, the library path, -cp, the classpath and the main
		// class name; args follow them.
		String[] command = new String[5 + args.length];
		command[0] = "java";
		command[1] = "-Djava.library.path=" + new File("").getAbsolutePath();
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	private static boolean listening() {
		// A successful connection to port 10025 on loopback counts as a server that is listening.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 10025)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void serverBindsClientCountsDevicesRestartReplacesItAndStopEndsIt() throws Exception {
		// A server from an earlier test would hold the port, so it is stopped before this test
		// starts its own.
		if (listening()) // the editor's local server of an earlier test
			java(PdeRemServer.class, "stop").start().waitFor(30, TimeUnit.SECONDS);
		waitFor("earlier server still running", 30, () -> !listening());

		// The server's output is discarded, so an unread pipe cannot fill up and stall it.
		Process server = java(PdeRemServer.class).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Process restarted = null;
		try {
			waitFor("server not listening", 30, PdeRemServerTest::listening);
			// The client's output must contain "num devices = 9", which shows the server answered
			// with its device list.
			assertTrue(countDevices(), countDevices().contains("num devices = 9"));

			// restart: the running server ends and the new process serves in a registry of its own
			restarted = java(PdeRemServer.class, "restart").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Restart must end the first server process; the new one must then listen and answer
			// while it keeps running.
			assertTrue("old server did not end", server.waitFor(30, TimeUnit.SECONDS));
			waitFor("restarted server not listening", 30, PdeRemServerTest::listening);
			assertTrue(countDevices(), countDevices().contains("num devices = 9"));
			assertTrue("restarted server ended", restarted.isAlive());

			// The stop command itself must exit with 0, and the restarted server must then end
			// with 0 too.
			assertEquals(0, java(PdeRemServer.class, "stop").start().waitFor());
			assertTrue("server did not end", restarted.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, restarted.exitValue());
		} finally {
			// Destroying both processes covers failures partway through; for a process that has
			// already ended, destroy has no effect.
			server.destroy();
			if (restarted != null)
				restarted.destroy();
		}
	}

	private static String countDevices() throws Exception {
		Process client = java(PdeRemClient.class).start();
		// readAllBytes returns only once the client closes its output, so the wait below normally
		// finds it already ended.
		String out = new String(client.getInputStream().readAllBytes());
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
		return out;
	}
}
