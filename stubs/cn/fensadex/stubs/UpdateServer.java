package cn.fensadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server, which is not part of this project (JDK HttpServer, on 127.0.0.1).
 * It serves `<folder>/<name>.zip` as `/<name>.zip` with the headers that AppObject's AutoUpdater checks:
 * Last-Updated (the file's time in seconds), Project-Name (the project) and Project-Update (the name);
 * it answers 304 when the `lastime` query value is not older than the file.
 *   java -cp target/classes cn.fensadex.stubs.UpdateServer FOLDER PORT PROJECT
 */
public class UpdateServer implements HttpHandler
{
	private final File _folder;
	private final String _project;
	private final HttpServer _server;

	public UpdateServer(File folder, int port, String project) throws IOException
	{
		_folder = folder;
		_project = project;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this);
		_server.start();
	}

	public int port()
	{
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		File file = new File(_folder, name);
		if (!name.endsWith(".zip") || name.indexOf('/') >= 0 || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long updated = file.lastModified() / 1000;
		long lastime = 0;
		String query = exchange.getRequestURI().getQuery();
		for (String part : (query == null) ? new String[0] : query.split("&")) {
			if (part.startsWith("lastime="))
				lastime = Long.parseLong(part.substring(8));
		}
		if (lastime >= updated) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Last-Updated", "" + updated);
		exchange.getResponseHeaders().set("Project-Name", _project);
		exchange.getResponseHeaders().set("Project-Update", name.substring(0, name.length() - 4));
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 3) {
			System.err.println("usage: UpdateServer FOLDER PORT PROJECT");
			System.exit(2);
		}
		UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.port() + "/");
	}
}
