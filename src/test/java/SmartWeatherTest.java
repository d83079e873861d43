/*
 * Tests the SmartWeather MIDlet by starting a local HTTP server in its own JVM on a free port and
 * setting the HTTP proxy properties so the app's requests reach it. The server reads a temporary
 * data file on each request. Before each test the MIDlet is launched. The test drives it by
 * calling its commandAction directly, then reads the displayed screen only after the display's
 * serial queue has drained.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs SmartWeather in MicroEmulator without a window, against stubs/WeatherServer.java.
public class SmartWeatherTest {

	/**
	 * The temporary file the server reads on every request, so rewriting it changes the next
	 * answer without restarting the server.
	 */
	private static File data;
	private static String port;
	private static Process server;

	private MIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		data = File.createTempFile("weather", ".txt");
		// Binding to port 0 gets a free port from the OS. The socket is closed before launch so
		// the server process can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/WeatherServer.java", port, data.getPath()).inheritIO().start();
		// Polls until the server accepts a connection. The loop makes at most 301 attempts 100 ms
		// apart, about 30 seconds, and then rethrows the last connection error.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
				break;
			} catch (Exception e) {
				if (tries == 300)
					throw e;
				Thread.sleep(100);
			}
		}
		// The proxy host is set once. The proxy port is set per test because one test points it at
		// a different socket.
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startMIDlet() {
		// Resets the port in case an earlier test left it aimed at its silent socket.
		System.setProperty("http.proxyPort", port);
		Headless.main(new String[] { "SmartWeather" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	// The screen shown once MicroEmulator has handled what is queued before it.
	private Displayable current() throws InterruptedException {
		// callSerially runs after events already queued, so counting down proves any pending
		// setCurrent has been applied. The assertion fails if that does not happen within 10
		// seconds.
		CountDownLatch shown = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(shown::countDown);
		assertTrue(shown.await(10, TimeUnit.SECONDS));
		return Display.getDisplay(midlet).getCurrent();
	}

	private Displayable choose(Displayable screen, int index) throws InterruptedException {
		((List) screen).setSelectedIndex(index, true);
		((CommandListener) midlet).commandAction(List.SELECT_COMMAND, screen);
		return current();
	}

	private Displayable back(Displayable screen) throws InterruptedException {
		((CommandListener) midlet).commandAction(new Command("Trở về", Command.BACK, 1), screen);
		return current();
	}

	private static byte[] serve(String lines) throws Exception {
		byte[] bytes = lines.getBytes(StandardCharsets.UTF_8);
		Files.write(data.toPath(), bytes);
		return bytes;
	}

	private List update(String lines) throws Exception {
		serve(lines);
		Displayable menu = current();
		choose(menu, 0);
		// Cập nhập downloads in its own thread: wait for the list it shows.
		for (int tries = 0; current() == menu; tries++) {
			assertTrue(tries < 100);
			Thread.sleep(100);
		}
		return (List) current();
	}

	private static String[] items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getString(i);
		return items;
	}

	@Test
	public void mainMenu() throws Exception {
		List menu = (List) current();
		assertEquals("Smart Weather", menu.getTitle());
		assertArrayEquals(new String[] { "Cập nhập", "About", "Thoát" }, items(menu));
	}

	@Test(timeout = 20000)
	public void updateListsWellFormedCitiesOrKeepsMenuWithoutAnswer() throws Exception {
		Displayable menu = current();
		// A server that takes the request and does not answer: the menu stays and is not blocked.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			// The silent socket takes the connection but never replies. Getting the menu back
			// before accept shows the UI thread did not wait for the download.
			assertSame(menu, choose(menu, 0));
			// Accepting and closing ends the pending request, so the download thread fails instead
			// of hanging into the next step.
			silent.accept().close();
		}
		System.setProperty("http.proxyPort", port);
		// Of these five lines, the expected list keeps only the first and the last. "Huế 26" has
		// no colons and "Vinh:7" has two fields.
		List cities = update("Hà Nội:5:24\nHuế 26\nVinh:7\nĐà Lạt:1:200\nHuế:40:-3\n");
		assertEquals("Địa điểm", cities.getTitle());
		assertArrayEquals(new String[] { "Hà Nội", "Huế" }, items(cities));
	}

	@Test
	public void chooseCityShowsTemperatureAndIcon() throws Exception {
		List cities = update("Huế:5:26\nĐà Nẵng:24:-3\nSa Pa:100:9\n");
		// Reads the MIDlet's private icons array so the alert image can be compared by identity
		// with a specific entry.
		Field icons = midlet.getClass().getDeclaredField("icons");
		icons.setAccessible(true);
		// The first id not below the code: 5 (index 1), 25 (index 20); above all ids, the last: 47 (index 40).
		int[] iconIndexes = { 1, 20, 40 };
		String[] temperatures = { "26", "-3", "9" };
		for (int i = 0; i < 3; i++) {
			Alert alert = (Alert) choose(cities, i);
			assertEquals(cities.getString(i), alert.getTitle());
			assertEquals("Nhiệt độ hiện tại là: " + temperatures[i] + " °C", alert.getString());
			assertNotNull(alert.getImage());
			assertSame(((Image[]) icons.get(midlet))[iconIndexes[i]], alert.getImage());
		}
	}

	@Test
	public void backFromCitiesAndAbout() throws Exception {
		Displayable menu = current();
		// Going back from the city list must return the very same menu object, not a rebuilt one.
		assertSame(menu, back(update("Huế:40:26\n")));
		Displayable about = choose(menu, 1);
		assertEquals("About Me", about.getTitle());
		assertSame(menu, back(about));
	}

	@Test
	public void exitDestroysMIDlet() throws Exception {
		List menu = (List) current();
		menu.setSelectedIndex(2, true);
		((CommandListener) midlet).commandAction(List.SELECT_COMMAND, menu);
		// A null context is how the bridge shows the MIDlet has been destroyed after Thoát.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void downloadGivesBodyOrNull() throws Exception {
		// The body must match the bytes written, byte for byte. none.php has no server context, so
		// HttpServer answers 404 and download must yield null.
		assertArrayEquals(serve("Huế:40:26\n"), HttpDownloader.download("http://weather.example/weather/get.php"));
		assertNull(HttpDownloader.download("http://weather.example/weather/none.php"));
	}

	@Test
	public void splitCutsAtEachDelimiter() {
		// Empty pieces between delimiters and after a trailing delimiter are kept. Text without
		// the delimiter comes back as one piece.
		assertArrayEquals(new String[] { "a", "", "b" }, SmartWeather.split("a::b", ":"));
		assertArrayEquals(new String[] { "a", "b", "" }, SmartWeather.split("a\r\nb\r\n", "\r\n"));
		assertArrayEquals(new String[] { "a b" }, SmartWeather.split("a b", ":"));
	}

}
