/*
 * Runs a MIDlet menu that offers refresh, about and exit. Refresh starts a thread that runs
 * update, which downloads a text listing, parses each line into three parallel arrays and fills
 * the location list. Choosing a location shows an alert built from the arrays at that index, with
 * an icon that iconFor picks from the images loaded in the constructor.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class SmartWeather extends MIDlet implements CommandListener {

	private Display display;
	public List lstSelect;

	private Form aboutForm;
	private List locationList;
	private HttpDownloader httpHelper;

	/**
	 * These arrays are sized to the line count, but only the first count slots are filled, in the
	 * same order as the location list items.
	 */
	private String[] cityNames;
	private byte[] iconCodes;
	private byte[] temperatures;

	/**
	 * The ids are ascending, which iconFor's scan relies on; icons holds the image for each id at
	 * the same index.
	 */
	private final byte[] iconIds = { 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 33,
			34, 35, 36, 37, 39, 40, 41, 42, 44, 45, 46, 47 };

	private Image[] icons;

	public SmartWeather() {
		lstSelect = new List("Smart Weather", Choice.IMPLICIT);

		lstSelect.append("Cập nhập", null);
		lstSelect.append("About", null);
		lstSelect.append("Thoát", null);
		lstSelect.setCommandListener(this);

		aboutForm = new Form("About Me");
		aboutForm
				.append("Copyright \u00AE 2011 ExampleDev\nY!M: example_user\nMail: author@mail.example");
		aboutForm.addCommand(new Command("Trở về", Command.BACK, 1));
		aboutForm.setCommandListener(this);

		locationList = new List("Địa điểm", Choice.IMPLICIT);
		locationList.addCommand(new Command("Trở Về", Command.BACK, 0));
		locationList.addCommand(new Command("Xác Nhận", Command.OK, 1));
		locationList.setCommandListener(this);

		httpHelper = new HttpDownloader();

		icons = new Image[iconIds.length];
		int j = 0;
		// If one image fails to load, the loop stops, the id printed is the one that failed, and
		// later slots stay null.
		try {
			for (j = 0; j < iconIds.length; j++) {
				icons[j] = Image.createImage("/images/" + iconIds[j] + ".png");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(iconIds[j]);

		}
	}

	public void startApp() {
		// display is assigned only here, so commandAction and update depend on startApp having run
		// first.
		display = Display.getDisplay(this);
		display.setCurrent(lstSelect);

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command command, Displayable disp) {
		if (disp == lstSelect) {
			switch (lstSelect.getSelectedIndex()) {
			case 0:
				// Downloads off the event thread, which must not block.
				new Thread(new Runnable() {
					public void run() {
						update();
					}
				}).start();
				break;
			case 1:
				display.setCurrent(aboutForm);
				break;
			case 2:
				notifyDestroyed();
			}
		} else if (disp == aboutForm) {
			display.setCurrent(lstSelect);
		} else if (disp == locationList) {
			// Both the OK command and an implicit item selection reach this branch and show the
			// selected city.
			if (command.getCommandType() != Command.BACK) {
				showDetail(locationList.getSelectedIndex());
			} else {
				display.setCurrent(lstSelect);
			}
		}
	}

	private void showDetail(int index) {
		Alert alert = new Alert(cityNames[index], "Nhiệt độ hiện tại là: "
				+ temperatures[index] + " °C", iconFor(iconCodes[index]),
				AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	// Picks the first icon whose id is not below the given weather code.
	private Image iconFor(byte code) {
		int index = 0;
		// Example: code 2 stops at index 1, since id 5 is not below 2, and picks icon 5. A code
		// above 47 stops at the last index.
		while (index < iconIds.length - 1 && iconIds[index] < code)
			index++;

		return icons[index];
	}

	/**
	 * The method is synchronized on the MIDlet, so repeated refresh taps run one after another
	 * instead of rebuilding the arrays at the same time.
	 */
	private synchronized void update() {
		byte[] bytes = HttpDownloader
				.download("http://weather.example/weather/get.php");
		if (bytes == null)
			return;
		String text = "";
		try {
			text = new String(bytes, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Each line has the form "name:icon:temperature".
		String[] lines = split(text, "\n");
		cityNames = new String[lines.length];
		iconCodes = new byte[lines.length];
		temperatures = new byte[lines.length];
		locationList.deleteAll();
		int count = 0;
		for (int i = 0; i < lines.length; i++) {

			String line = lines[i];

			// Example: "Hanoi:5:30" gives index1 5 and index2 7, so the icon code is 5, the
			// temperature is 30 and the name is "Hanoi".
			int index1 = line.indexOf(':');
			if (index1 < 0)
				continue;
			int index2 = line.indexOf(':', index1 + 1);
			if (index2 < 0)
				continue;

			byte iconCode;
			byte temperature;
			// parseByte accepts only -128 to 127, so an out-of-range or non-numeric field skips
			// the whole line.
			try {
				iconCode = Byte.parseByte(line.substring(index1 + 1, index2)
						.trim());
				temperature = Byte.parseByte(line.substring(index2 + 1).trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}

			// count grows only for parsed lines, so array slots line up with the list positions
			// that showDetail receives.
			cityNames[count] = line.substring(0, index1);
			iconCodes[count] = iconCode;
			temperatures[count] = temperature;
			locationList.append(cityNames[count], null);
			count++;

		}
		display.setCurrent(locationList);

	}

	/**
	 * Example: "a\n\nb" yields "a", "" and "b". Input without the delimiter comes back as a
	 * one-element array.
	 */
	public static String[] split(String input, String delimiter) {
		if (input.indexOf(delimiter) < 0)
			return new String[] { input };

		Vector v = new Vector();

		int index = input.indexOf(delimiter);
		v.addElement(input.substring(0, index));

		int i;
		while ((i = input.indexOf(delimiter, index + delimiter.length())) >= 0) {
			v.addElement(input.substring(index + delimiter.length(), i));
			index = i;
		}
		v.addElement(input.substring(index + delimiter.length()));

		String[] result = new String[v.size()];
		for (i = 0; i < v.size(); i++) {
			result[i] = (String) v.elementAt(i);
		}

		return result;
	}

}
