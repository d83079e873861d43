// Stand-in for the app's weather server (http://weather.example/weather/get.php), which cannot be had here.
// Run as: java stubs/WeatherServer.java PORT DATAFILE
// It answers GET /weather/get.php with the UTF-8 lines of DATAFILE, one city a line, "name:icon:temperature".
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class WeatherServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/weather/get.php", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(args[1]));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

}
