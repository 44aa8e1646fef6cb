// Stand-in for the chat server that XmlClient connects to; the real server is not part of this project.
// Every line that any client sends is written to every connected client, the sender too.
// It also stands in for the web host chat.example: on a second port it answers HTTP with the
// message DTD, for clients started with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<webport>.
// Start it from the project's root: java stubs/ChatServer.java [port [webport]]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class ChatServer {
	static final List<PrintWriter> clients = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
		int webport = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		byte[] dtd = Files.readAllBytes(Paths.get("src/main/resources/dtd/message.dtd"));
		HttpServer web = HttpServer.create(new InetSocketAddress(webport), 0);
		web.createContext("/dtd/message.dtd", exchange -> {
			exchange.sendResponseHeaders(200, dtd.length);
			exchange.getResponseBody().write(dtd);
			exchange.close();
		});
		web.start();
		ServerSocket server = new ServerSocket(port);
		System.out.println("Chat server on port " + port + ", DTD on port " + webport);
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
