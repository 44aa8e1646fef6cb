// Stand-in for the chat server that XmlClient connects to; the real server is not part of this project.
// Every line that any client sends is written to every connected client, the sender too.
// Start it from the project's root: java stubs/ChatServer.java [port]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ChatServer {
	static final List<PrintWriter> clients = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
		ServerSocket server = new ServerSocket(port);
		System.out.println("Chat server on port " + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// ISO-8859-1 both ways, so each line is passed on byte for byte
	static void serve(Socket socket) {
		PrintWriter out = null;
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "ISO-8859-1"));
			out = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream(), "ISO-8859-1"), true);
			synchronized (clients) {
				clients.add(out);
			}
			String line;
			while ((line = in.readLine()) != null) {
				synchronized (clients) {
					for (PrintWriter client : clients)
						client.println(line);
				}
			}
		} catch (IOException e) {
		}
		synchronized (clients) {
			clients.remove(out);
		}
	}
}
