/*
 * Stand-in for the two forecast services that WeatherData asks and that cannot be reached here:
 * locationforecast 1.8 (api.yr.no) and the digital DWML forecast (forecast.weather.gov).
 * A plain HTTP server that answers as an HTTP proxy does: the request line carries the whole URL,
 * so the app reaches it through http.proxyHost and http.proxyPort. Any other URL gets 404.
 *
 * Its answers are built from a readings file, read again for every request: one hour a line from
 * the current hour on, blank lines and lines starting with # skipped, five numbers a line:
 *   temperature in C, wind in m/s, precipitation in mm, chance of rain in %, cloud cover in %
 * locationforecast gives a point every 3 hours (the readings of hours 0, 3, 6, ...), each followed
 * by the precipitation of its hour; DWML gives every hour, in Fahrenheit and miles per hour.
 *
 * Run: java stubs/ForecastProxy.java PORT READINGS
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastProxy {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Forecast stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port, Path readings) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String query = String.valueOf(uri.getRawQuery());
			String body = null;
			if ("api.yr.no".equals(uri.getHost()) && "/weatherapi/locationforecast/1.8/".equals(uri.getPath())) {
				body = locationforecast(read(readings), param(query, "lat"), param(query, "lon"));
			} else if ("forecast.weather.gov".equals(uri.getHost()) && "/MapClick.php".equals(uri.getPath())
					&& query.contains("FcstType=digitalDWML")) {
				body = dwml(read(readings), param(query, "lat"), param(query, "lon"));
			}
			byte[] bytes = (body == null ? "Not found: " + uri : body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/xml");
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	private static List<double[]> read(Path readings) throws IOException {
		List<double[]> hours = new ArrayList<>();
		for (String line : Files.readAllLines(readings)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] fields = line.split("[\\s,]+");
			double[] hour = new double[5];
			for (int f = 0; f < 5; f++) hour[f] = Double.parseDouble(fields[f]);
			hours.add(hour);
		}
		return hours;
	}

	private static String param(String query, String name) {
		Matcher m = Pattern.compile("(?:^|[;&])" + name + "=([^;&]*)").matcher(query);
		return m.find() ? m.group(1) : "";
	}

	private static String locationforecast(List<double[]> hours, String lat, String lon) {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
		String location = "<location altitude=\"0\" latitude=\"" + lat + "\" longitude=\"" + lon + "\">";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>\n<product class=\"pointData\">\n");
		for (int h = 0; h < hours.size(); h += 3) {
			double[] r = hours.get(h);
			String from = now.plusHours(h).toInstant().toString(), to = now.plusHours(h + 1).toInstant().toString();
			xml.append("<time datatype=\"forecast\" from=\"").append(from).append("\" to=\"").append(from).append("\">")
				.append(location)
				.append(String.format(Locale.ROOT, "<temperature id=\"TTT\" unit=\"celcius\" value=\"%.1f\"/>", r[0]))
				.append(String.format(Locale.ROOT, "<windSpeed id=\"ff\" mps=\"%.1f\"/>", r[1]))
				.append(String.format(Locale.ROOT, "<cloudiness id=\"NN\" percent=\"%.1f\"/>", r[4]))
				.append("</location></time>\n")
				.append("<time datatype=\"forecast\" from=\"").append(from).append("\" to=\"").append(to).append("\">")
				.append(location)
				.append(String.format(Locale.ROOT, "<precipitation unit=\"mm\" value=\"%.1f\"/>", r[2]))
				.append("</location></time>\n");
		}
		return xml.append("</product>\n</weatherdata>\n").toString();
	}

	private static String dwml(List<double[]> hours, String lat, String lon) {
		ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
		StringBuilder layout = new StringBuilder();
		StringBuilder[] series = new StringBuilder[4];
		for (int s = 0; s < 4; s++) series[s] = new StringBuilder();
		for (int h = 0; h < hours.size(); h++) {
			double[] r = hours.get(h);
			layout.append("<start-valid-time>").append(now.plusHours(h).toOffsetDateTime()).append("</start-valid-time>")
				.append("<end-valid-time>").append(now.plusHours(h + 1).toOffsetDateTime()).append("</end-valid-time>\n");
			series[0].append("<value>").append(Math.round(r[0] * 9 / 5 + 32)).append("</value>");
			series[1].append("<value>").append(Math.round(r[3])).append("</value>");
			series[2].append("<value>").append(Math.round(r[1] * 3600 / 1609.344)).append("</value>");
			series[3].append("<value>").append(Math.round(r[4])).append("</value>");
		}
		String layoutKey = "k-p1h-n" + hours.size() + "-1", key = " time-layout=\"" + layoutKey + "\">";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dwml version=\"1.0\">\n<data>\n"
			+ "<location><location-key>point1</location-key><point latitude=\"" + lat + "\" longitude=\"" + lon + "\"/></location>\n"
			+ "<time-layout time-coordinate=\"local\"><layout-key>" + layoutKey + "</layout-key>\n" + layout + "</time-layout>\n"
			+ "<parameters applicable-location=\"point1\">\n"
			+ "<temperature type=\"hourly\" units=\"Fahrenheit\"" + key + series[0] + "</temperature>\n"
			+ "<probability-of-precipitation type=\"floating\" units=\"percent\"" + key + series[1] + "</probability-of-precipitation>\n"
			+ "<wind-speed type=\"sustained\" units=\"miles/hour\"" + key + series[2] + "</wind-speed>\n"
			+ "<cloud-amount type=\"total\" units=\"percent\"" + key + series[3] + "</cloud-amount>\n"
			+ "</parameters>\n</data>\n</dwml>\n";
	}
}
