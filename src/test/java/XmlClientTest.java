/*
 * Tests drive XmlClient against local ServerSockets on free ports, reading the lines it sends and
 * writing lines for it to display, with its private Swing fields reached by reflection. Before any
 * test runs, a ChatServer child process is started, and this JVM's HTTP proxy points at it so that
 * the message DTD can be fetched; it is destroyed after all tests. Cases where the program ends by
 * System.exit run in child JVMs. One of these is this class's own main, which opens the window and
 * then closes it.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XmlClientTest {
	// the program's start, then its window closed as by the close button
	public static void main(String[] args) {
		XmlClient client = new XmlClient(args);
		// WINDOW_CLOSING runs the window listeners just as the close button does; the test expects
		// the socket to be closed and an exit code of 0.
		client.dispatchEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING));
	}

	// a child JVM, for the program that ends by System.exit and for the stand-in server
	static Process program(String main, String... args) throws Exception {
		// The running JVM's java binary and class path give the child the same classes; main may
		// also be a source file, which the source launcher runs.
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets output() capture text printed to either stream.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	static String output(Process process) throws Exception {
		// readAllBytes blocks until the child closes its output, normally when it ends; trim drops
		// the trailing newline.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out.trim();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(XmlClient client, String name) throws Exception {
		// getDeclaredField sees only fields declared in XmlClient itself, private ones included; a
		// wrong T surfaces as a ClassCastException at the caller's assignment.
		Field field = XmlClient.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(client);
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a port; the socket is closed before returning, so nothing
		// listens there until someone binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	static Process chatServer;

	// the stand-in serves the message DTD, through the proxy settings of the README
	@BeforeClass
	public static void startChatServer() throws Exception {
		int webport = freePort();
		chatServer = program("stubs/ChatServer.java", "" + freePort(), "" + webport);
		// The server prints its one line only after both listeners are up, so the tests wait until
		// the DTD can be served.
		new BufferedReader(new InputStreamReader(chatServer.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + webport);
	}

	@AfterClass
	public static void stopChatServer() {
		chatServer.destroy();
	}

	static BufferedReader accept(ServerSocket server) throws Exception {
		Socket socket = server.accept();
		// A missing line fails readLine after 10 seconds instead of hanging until the test
		// timeout.
		socket.setSoTimeout(10000);
		return new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/**
	 * %s takes the body; the id fields match what the test types into namefield and emailfield,
	 * and each message fits on one line.
	 */
	static final String SENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE message SYSTEM \"http://chat.example/dtd/message.dtd\"><message><header>"
			+ "<protocol><type>CTTP</type><version>1.0</version><command>MESS</command></protocol>"
			+ "<id><name>Ann</name><email>ann@example.org</email><homepage>www.aik.se</homepage>"
			+ "<host>unknown</host></id></header><body>%s</body></message>";

	@Test(timeout = 30000)
	public void sendWithSkickaAndWithEnter() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			XmlClient client = new XmlClient(new String[] { "localhost", "" + server.getLocalPort() });
			BufferedReader in = accept(server);
			XmlClientTest.<JTextField>field(client, "namefield").setText("Ann");
			XmlClientTest.<JTextField>field(client, "emailfield").setText("ann@example.org");
			JTextField input = field(client, "inputField");
			// The send button is found by position, as the second child of the content pane's
			// first panel.
			JButton skicka = (JButton) ((JPanel) client.getContentPane().getComponent(0)).getComponent(1);
			input.setText("  hello there  ");
			skicka.doClick();
			// The text is expected to be trimmed, and the field cleared after sending.
			assertEquals(String.format(SENT, "hello there"), in.readLine());
			assertEquals("", input.getText());

			// Blank input must send nothing; otherwise the next readLine would not match "by
			// enter".
			input.setText("   ");
			skicka.doClick();
			input.setText("by enter");
			input.requestFocus();
			// Key events are dispatched only once the field has focus; if focus never comes, the
			// test timeout ends the loop.
			while (!input.hasFocus())
				Thread.sleep(50);
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			assertEquals(String.format(SENT, "by enter"), in.readLine());
			client.dispose();
		}
	}

	// the text area after the server side has written these lines
	static String shown(String... lines) throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			XmlClient client = new XmlClient(new String[] { "localhost", "" + server.getLocalPort() });
			// ISO-8859-1 matches ChatServer, so å goes out as one byte.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					server.accept().getOutputStream(), "ISO-8859-1"), true);
			for (String line : lines)
				out.println(line);
			JTextArea textarea = field(client, "textarea");
			// With each message ending in a newline, two messages give a line count of 3, so the
			// loop waits for all of them to be shown.
			while (textarea.getLineCount() <= lines.length)
				Thread.sleep(100);
			client.dispose();
			return textarea.getText();
		}
	}

	@Test(timeout = 30000)
	public void receivedMessagesAreShownInOrder() throws Exception {
		assertEquals("Ann (ann@example.org): hello\nAnn (ann@example.org): hej på dig\n",
				shown(String.format(SENT, "hello"), String.format(SENT, "hej på dig")));
	}

	@Test(timeout = 30000)
	public void linesThatAreNotValidMessagesShowAParsingError() throws Exception {
		// These lines are missing the body element or name another DTD host; after three errors
		// the client must still show the valid line.
		String noBody = String.format(SENT, "").replace("<body></body>", "");
		String otherDtd = String.format(SENT, "x").replace("chat.example", "other.example");
		assertEquals("Message parsing error\nMessage parsing error\nMessage parsing error\n"
				+ "Ann (ann@example.org): still here\n",
				shown("not xml", noBody, otherDtd, String.format(SENT, "still here")));
	}

	@Test(timeout = 30000)
	public void aFailedSendAndAClosedConnectionAreShownInTheTitle() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			XmlClient client = new XmlClient(new String[] { "localhost", "" + server.getLocalPort() });
			Socket socket = server.accept();
			// Shutting down output makes the send inside sendStream meet a closed stream.
			client.clientSocket.shutdownOutput();
			XmlClientTest.<JTextField>field(client, "inputField").setText("lost");
			client.sendStream();
			assertEquals("not connected", client.getTitle());

			// Clearing the title shows that the reading side sets it again once the server closes.
			client.setTitle("");
			socket.close();
			client.read.join();
			assertEquals("not connected", client.getTitle());
			client.dispose();
		}
	}

	@Test
	public void startConnectsAndShowsTheServerInTheTitle() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			int port = server.getLocalPort();
			XmlClient client = new XmlClient(new String[] { "localhost", "" + port });
			// The connection is expected to be made in the constructor; the backlog holds it even
			// though accept is never called.
			assertEquals("Connected to server: localhost:" + port, client.getTitle());
			client.dispose();
		}
	}

	@Test
	public void connectFailuresArePrintedAndEndTheProgram() throws Exception {
		// Nothing listens on a fresh free port, so the connect is refused; the .invalid domain
		// never resolves.
		assertEquals("Server offline!", output(program("XmlClient", "localhost", "" + freePort())));
		assertEquals("Host unknown!", output(program("XmlClient", "no-such-host.invalid")));
	}

	@Test
	public void closingTheWindowClosesTheConnectionAndExits() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Process process = program("XmlClientTest", "localhost", "" + server.getLocalPort());
			// A read of -1 means the client closed its end.
			assertEquals(-1, accept(server).read());
			assertTrue(process.waitFor(10, SECONDS));
			assertEquals(0, process.exitValue());
		}
	}
}
