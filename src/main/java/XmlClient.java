/*
 * A Swing chat client that talks to a server over one TCP socket. The constructor builds the
 * window and then calls connect, which opens the socket and starts a ReadStream thread. Each typed
 * line is wrapped with the user's name and e-mail in an XML message and flattened to one line.
 * sendStream writes that line to the socket's output stream. ReadStream reads one line at a time,
 * parses it with DTD validation and appends "name (email): text" to the text area. The outStream,
 * read and clientSocket fields are shared by the window-closing handler, sendStream and connect.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * outStream, read and clientSocket are assigned only in connect, which runs after the window is
 * shown.
 */
public class XmlClient extends JFrame {
	static final String DTD = "http://chat.example/dtd/message.dtd";
	private JTextField inputField = new JTextField(20);
	private JTextField namefield = new JTextField(20);
	private JTextField emailfield = new JTextField(20);
	private JTextArea textarea = new JTextArea();
	DataOutputStream outStream;
	ReadStream read;
	Socket clientSocket;

	class SendListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			sendStream();
		}
	}

	static class EnterListener extends KeyAdapter {
		private final XmlClient client;

		EnterListener(XmlClient client) {
			this.client = client;
		}

		/**
		 * Sending happens only when the input field owns focus, so Enter pressed in the name or
		 * e-mail field sends nothing.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER
					&& client.inputField.hasFocus()) {
				client.sendStream();
				client.inputField.setText("");
				client.inputField.requestFocus();
			}
		}
	}

	/**
	 * With no arguments the built-in host and port 2000 are used. One argument replaces the host.
	 * Two replace host and port, but the port is kept only within 1024..65535, so "5000" is taken
	 * and "80" leaves 2000. A non-numeric port makes parseInt throw.
	 */
	public XmlClient(String[] args) {
		String host = "192.168.0.189";
		int port = 2000;
		if (args.length == 1)
			host = args[0];
		else if (args.length == 2) {
			host = args[0];
			int p = Integer.parseInt(args[1]);
			if (p > 1023 && p < 65536)
				port = p;
		}

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// IOException from closing is ignored so that the reader is still stopped and the
				// process still exits.
				try {
					outStream.close();
					clientSocket.close();
				} catch (IOException ie) {
				}
				read.setOffline();
				System.exit(0);
			}
		});
		inputField.addKeyListener(new EnterListener(this));

		setTitle("Xml chatter");
		setSize(640, 480);

		JPanel panel1 = new JPanel();
		JButton button = new JButton("Skicka");
		button.addActionListener(new SendListener());
		panel1.add(inputField);
		panel1.add(button);
		getContentPane().add(panel1, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(textarea);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel panel2 = new JPanel();
		panel2.add(new JLabel("User name:"));
		panel2.add(namefield);
		panel2.add(new JLabel("E-mail adress:"));
		panel2.add(emailfield);
		getContentPane().add(panel2, BorderLayout.SOUTH);

		// The window is shown before connecting; a failed connect ends the whole process.
		show();
		connect(host, port);
	}

	protected void connect(String host, int port) {
		try {
			clientSocket = new Socket(host, port);
			outStream = new DataOutputStream(clientSocket.getOutputStream());
			// writeBytes sends one byte a character, so the lines are read as ISO-8859-1
			read = new ReadStream(this, new BufferedReader(
					new InputStreamReader(clientSocket.getInputStream(), "ISO-8859-1")));
			read.start();
		} catch (UnknownHostException e) {
			System.out.println("Host unknown!");
			System.exit(0);
		} catch (IOException e) {
			System.out.println("Server offline!");
			System.exit(0);
		}

		title("Connected to server: " + host + ":" + port);
	}

	protected void title(String s) {
		setTitle(s);
	}

	protected void logg(String s) {
		// The reader already passes text ending in "\n", so no second newline is added. Moving the
		// caret to the end scrolls to the newest line.
		if (!s.endsWith("\n"))
			s += "\n";
		textarea.append(s);
		textarea.setCaretPosition(textarea.getText().length());
	}

	protected void sendStream() { // Sends the string to the server
		try {
			// Input that is empty or only whitespace sends nothing, but the field is still
			// cleared.
			if (inputField.getText().trim().length() > 0) {
				Document xmlMessage = getXMLMessage();
				XMLOutputter outputter = new XMLOutputter();
				String xmlMsgStr = outputter.outputString(xmlMessage);
				// strip line breaks so the message fits on one line
				StringTokenizer strTokenizer = new StringTokenizer(xmlMsgStr,
						"\n\r");
				String str = "";
				while (strTokenizer.hasMoreTokens()) {
					str += strTokenizer.nextToken();
				}
				// The single trailing "\n" is the message boundary the receiving side's readLine
				// relies on; a write failure only changes the title.
				outStream.writeBytes(str + "\n");
			}
			inputField.setText("");
			inputField.requestFocus();
		} catch (IOException ie) {
			title("not connected");
		}
	}

	/**
	 * Protocol values and the homepage and host entries are fixed; name, e-mail and the trimmed
	 * input come from the fields. The DOCTYPE points at DTD so a validating parser can check the
	 * message.
	 */
	protected Document getXMLMessage() {
		// create root
		Element root = new Element("message");
		Document doc = new Document(root);

		// create header
		Element header = new Element("header");
		root.addContent(header);

		// create protocol and id
		Element protocol = new Element("protocol");
		Element id = new Element("id");
		header.addContent(protocol);
		header.addContent(id);

		// create containts of protocol
		Element type = new Element("type").setText("CTTP");
		Element version = new Element("version").setText("1.0");
		Element command = new Element("command").setText("MESS");
		protocol.addContent(type);
		protocol.addContent(version);
		protocol.addContent(command);

		// create contents of id
		Element name = new Element("name");
		Element email = new Element("email");
		Element homepage = new Element("homepage").setText("www.aik.se");
		Element host = new Element("host").setText("unknown");

		name.setText(namefield.getText());
		email.setText(emailfield.getText());

		id.addContent(name);
		id.addContent(email);
		id.addContent(homepage);
		id.addContent(host);

		// create body
		Element body = new Element("body");
		body.setText(inputField.getText().trim());
		root.addContent(body);

		// set doc type
		DocType type_dec = new DocType("message");
		type_dec.setSystemID(DTD);
		doc.setDocType(type_dec);

		return doc;
	}

	protected static class ReadStream extends Thread {
		private BufferedReader input;
		private String line;
		private boolean online;
		private final XmlClient client;

		public ReadStream(XmlClient client, BufferedReader is) {
			this.client = client;
			line = "";
			online = true;
			input = is;
		}

		public void setOffline() {
			try {
				input.close();
			} catch (IOException e) {
			}
			online = false;
		}

		/**
		 * Validates against the DTD, then reads body, header/id/name and header/id/email. For
		 * example, name "Ann", e-mail "a@b", body "hi" yields "Ann (a@b): hi". A JDOMException
		 * yields a fixed error text instead.
		 */
		protected String parseMessage(String xmlResponseStr) {
			try {

				SAXBuilder builder = new SAXBuilder(true);
				// only the chat's own DTD is fetched, any other external entity is empty
				builder.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						// Returning null leaves fetching the DTD to the parser's default handling;
						// every other system ID resolves to empty input.
						return DTD.equals(systemId) ? null
								: new InputSource(new StringReader(""));
					}
				});
				Document doc = builder
						.build(new StringReader(xmlResponseStr));

				Element root = doc.getRootElement();
				Element body = root.getChild("body");
				String response = body.getText();

				Element header = root.getChild("header");
				Element id = header.getChild("id");
				String name = id.getChild("name").getText();
				String email = id.getChild("email").getText();
				String displayMessage = name + " (" + email + "): " + response;
				return displayMessage;

			} catch (JDOMException e) {
				return "Message parsing error";
			}
		}

		public void run() {
			// Each pass waits one second, then blocks in readLine. A null line means end of stream
			// and is raised as EOFException, which takes the same path as other read errors: the
			// title is set and the loop stops.
			while (online) {
				try {
					sleep(1000);
					if ((line = input.readLine()) != null) {
						String message = parseMessage(line);
						client.logg(message + "\n");
					} else
						throw new EOFException(); // the server closed the connection
				} catch (InterruptedException e) {
				} catch (IOException e) {
					client.title("not connected");
					online = false;
				}
			}
		}
	}

	/**
	 * The constructor connects and starts the reader; main returns while the Swing and reader
	 * threads keep running.
	 */
	public static void main(String[] args) {
		new XmlClient(args);
	}
}
