package com.lorlalia.gallifreyclockwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.ForecastProxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherDataTest.PlaceGeocoder.class)
public class WeatherDataTest {

	/** Geocoder's answer for every lookup, set by each test. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static and read by every shadowed lookup, so each test assigns it before WeatherData
		 * geocodes, or an earlier test's place would carry over.
		 */
		public static Address place;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Null gives an empty result, as a lookup that finds no address would.
			return place == null ? new ArrayList<Address>() : Collections.singletonList(place);
		}
	}

	private static Path readings;
	private static HttpServer proxy;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startProxy() throws IOException {
		readings = Files.createTempFile("readings", ".txt");
		proxy = ForecastProxy.start(0, readings);
	}

	@AfterClass
	public static void stopProxy() {
		proxy.stop(0);
	}

	/** Hour h: 2h+0.4 C, h m/s, h/10 mm, 5h % chance of rain, 5h % cloud. */
	@Before
	public void pointAtProxy() throws IOException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		// Restores sixteen hours because the short-answer test rewrites the file with ten.
		writeHours(16);
	}

	private static void writeHours(int count) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (int h = 0; h < count; h++) {
			lines.append(String.format(Locale.ROOT, "%.1f %d %.1f %d %d%n", 2 * h + 0.4, h, h / 10.0, 5 * h, 5 * h));
		}
		Files.writeString(readings, lines);
	}

	/**
	 * The fixed region, postal code and street are what the getAllData test reads back.
	 */
	private static Address place(String country, String city) {
		Address address = new Address(Locale.US);
		address.setCountryName(country);
		address.setLocality(city);
		address.setAdminArea("Region");
		address.setPostalCode("0150");
		address.setThoroughfare("Main Street");
		return address;
	}

	/** A port that was free a moment ago and that nothing listens on. */
	private static int closedPort() throws IOException {
		// The socket closes when the block ends, so connections to the port are refused unless
		// something else takes it meanwhile.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for at most 500 rounds, about ten seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue("timed out", done.getAsBoolean());
	}

	private static WeatherData ready(WeatherData weather) throws InterruptedException {
		await(() -> weather.isReady() && !weather.hasErrors());
		return weather;
	}

	/** The international answer: a sample every 3 slots, the two slots between averaged. */
	private static void assertInternational(WeatherData weather) {
		// Samples sit at hours 0, 3 and 6, so hour 3's 6.4 C reads 6 in slot 3 and hour 6's 12.4 C
		// reads 12 in slot 6, with 3 and 4 expected between 0 and 6.
		int[] temp = weather.getTemperature();
		assertEquals(0, temp[0]);
		assertEquals(3, temp[1]);
		assertEquals(4, temp[2]);
		assertEquals(6, temp[3]);
		assertEquals(12, temp[6]);
		assertEquals(3, weather.getWindSpeed()[3]);
		// Slot 3 takes hour 3's 3 m/s and 15 % cloud; chance of rain reads 3 although
		// locationforecast sends only hour 3's 0.3 mm of precipitation.
		assertEquals(15, weather.getCloudCoverage()[3]);
		assertEquals(3, weather.getChanceRain()[3]);
	}

	@Test
	public void placeOutsideUsaTakesInternationalService() throws Exception {
		PlaceGeocoder.place = place("Norway", "Oslo");
		WeatherData weather = ready(new WeatherData(context, 59.91, 10.75));

		assertFalse(weather.isUSA());
		assertEquals("Oslo", weather.getCity());
		assertEquals("Norway", weather.getCountry());
		assertInternational(weather);
		// Hour 12's 24.4 C is sampled directly; slot 10 lies between hours 9 and 12, whose winds
		// of 9 and 12 give 10.
		assertEquals(24, weather.getTemperature()[12]);
		assertEquals(10, weather.getWindSpeed()[10]);
		for (int x = 0; x < 14; x++) {
			assertTrue(weather.getTime()[x] >= 1 && weather.getTime()[x] <= 12);
			assertTrue(weather.getAMPM()[x].equals("am") || weather.getAMPM()[x].equals("pm"));
		}
	}

	@Test
	public void placeNotFoundTakesInternationalService() throws Exception {
		PlaceGeocoder.place = null;
		WeatherData weather = ready(new WeatherData(context, 40.01, -105.27));

		assertFalse(weather.isUSA());
		assertEquals(null, weather.getCountry());
		assertInternational(weather);
	}

	@Test
	public void placeInUsaTakesHourlyUsSeries() throws Exception {
		PlaceGeocoder.place = place("United States", "Boulder");
		WeatherData weather = ready(new WeatherData(context, 40.01, -105.27));

		assertTrue(weather.isUSA());
		int[] fahrenheit = new int[15], mph = new int[15], percent = new int[15];
		for (int h = 0; h < 15; h++) {
			fahrenheit[h] = (int) Math.round((2 * h + 0.4) * 9 / 5 + 32);
			mph[h] = (int) Math.round(h * 3600 / 1609.344);
			percent[h] = 5 * h;
		}
		assertArrayEquals(fahrenheit, Arrays.copyOf(weather.getTemperature(), 15));
		assertArrayEquals(mph, Arrays.copyOf(weather.getWindSpeed(), 15));
		assertArrayEquals(percent, Arrays.copyOf(weather.getChanceRain(), 15));
		assertArrayEquals(percent, Arrays.copyOf(weather.getCloudCoverage(), 15));
	}

	@Test
	public void shortUsAnswerFallsBackToInternational() throws Exception {
		// Ten readings make a ten-hour DWML answer; the test expects the international numbers
		// while isUSA stays true.
		writeHours(10);
		PlaceGeocoder.place = place("United States", "Boulder");
		WeatherData weather = ready(new WeatherData(context, 40.01, -105.27));

		assertTrue(weather.isUSA());
		assertInternational(weather);
	}

	@Test
	public void unreachableUsServiceFallsBackToInternational() throws Exception {
		InetSocketAddress closed = new InetSocketAddress("127.0.0.1", closedPort());
		ProxySelector usual = ProxySelector.getDefault();
		// Only the US host goes to the closed port; other URIs keep the usual selector, which
		// still honours the proxy properties.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getHost().equals("forecast.weather.gov") ? List.of(new Proxy(Proxy.Type.HTTP, closed)) : usual.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			PlaceGeocoder.place = place("United States", "Boulder");
			WeatherData weather = ready(new WeatherData(context, 40.01, -105.27));

			assertTrue(weather.isUSA());
			assertInternational(weather);
		} finally {
			// The selector is JVM-wide, so it is restored even when an assertion fails.
			ProxySelector.setDefault(usual);
		}
	}

	@Test
	public void forcedFlagTakesInternationalServiceForUsPlace() throws Exception {
		PlaceGeocoder.place = place("United States", "Boulder");
		WeatherData weather = ready(new WeatherData(context, 40.01, -105.27, true));

		assertTrue(weather.isUSA());
		assertInternational(weather);
	}

	@Test
	public void updateLocationGeocodesAndFetchesNewPlace() throws Exception {
		PlaceGeocoder.place = place("Norway", "Oslo");
		WeatherData weather = ready(new WeatherData(context, 59.91, 10.75));

		PlaceGeocoder.place = place("United States", "Boulder");
		// After the setters, updateLocation geocodes again; the US series then shows hour 0's 0.4
		// C as 33 F.
		weather.setLatitude(40.01);
		weather.setLongitude(-105.27);
		weather.updateLocation();
		ready(weather);
		assertEquals("Boulder", weather.getCity());
		assertEquals(33, weather.getTemperature()[0]);
		assertTrue(weather.getAllData().endsWith("Latitude: 40.01  ,  Longitude: -105.27"));

		weather.forceIntWS(true);
		weather.updateLocation();
		ready(weather);
		assertInternational(weather);
	}

	@Test
	public void allDataListsPlaceThirteenRowsAndFlags() throws Exception {
		PlaceGeocoder.place = place("Norway", "Oslo");
		WeatherData weather = ready(new WeatherData(context, 59.91, 10.75));
		// Expected layout: country, street, city line, the header at row 4, rows 5 to 17 one per
		// slot, row 18 blank, then flags and coordinates.
		String[] lines = weather.getAllData().split("\n");

		assertEquals("Norway", lines[0]);
		assertEquals("Main Street", lines[1]);
		assertEquals("Oslo, Region 0150", lines[2]);
		assertEquals("TIME,TEMP,WIND,RAIN,CLOUD", lines[4]);
		String first = weather.getTime()[0] + " " + weather.getAMPM()[0] + " , 0 , 0 , 0%  , 0";
		assertEquals(first, lines[5]);
		// Row 8 is slot 3: 6 C, 3 m/s, 3 % rain and 15 % cloud, as assertInternational expects.
		assertTrue(lines[8].endsWith(" , 6 , 3 , 3%  , 15"));
		assertEquals("", lines[18]);
		assertEquals("hasError: false , isReady: true , isUSA: false", lines[19]);
		assertEquals("Latitude: 59.91  ,  Longitude: 10.75", lines[20]);
	}

	@Test
	public void unreachableServiceReportsErrorAndNeverReady() throws Exception {
		// Only the port changes, and pointAtProxy resets it before the next test.
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		PlaceGeocoder.place = place("Norway", "Oslo");
		WeatherData weather = new WeatherData(context, 59.91, 10.75);
		await(weather::hasErrors);
		// Waits a little longer so a late change to readiness would still be seen.
		Thread.sleep(200);
		assertFalse(weather.isReady());
	}
}
