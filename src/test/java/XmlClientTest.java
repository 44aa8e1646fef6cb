import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XmlClientTest {
	// the program's start, then its window closed as by the close button
	public static void main(String[] args) {
		XmlClient client = new XmlClient(args);
		client.dispatchEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING));
	}

	// a child JVM, since the program ends by System.exit
	static Process program(String main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	static String output(Process process) throws Exception {
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out.trim();
	}

	@Test
	public void startConnectsAndShowsTheServerInTheTitle() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			int port = server.getLocalPort();
			XmlClient client = new XmlClient(new String[] { "localhost", "" + port });
			assertEquals("Connected to server: localhost:" + port, client.getTitle());
			client.dispose();
		}
	}

	@Test
	public void connectFailuresArePrintedAndEndTheProgram() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertEquals("Server offline!", output(program("XmlClient", "localhost", "" + port)));
		assertEquals("Host unknown!", output(program("XmlClient", "no-such-host.invalid")));
	}

	@Test
	public void closingTheWindowClosesTheConnectionAndExits() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Process process = program("XmlClientTest", "localhost", "" + server.getLocalPort());
			Socket socket = server.accept();
			socket.setSoTimeout(10000);
			assertEquals(-1, socket.getInputStream().read());
			assertTrue(process.waitFor(10, SECONDS));
			assertEquals(0, process.exitValue());
		}
	}
}
