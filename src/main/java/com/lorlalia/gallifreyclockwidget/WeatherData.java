/*
 * Gathers an hourly weather forecast for a latitude and longitude into parallel arrays of time,
 * temperature, wind, rain and cloud values. Each construction or updateLocation call resets the
 * arrays to hours counted from the current hour and reverse-geocodes the point to fill the address
 * fields. It then starts one of two AsyncTasks: the US feed when the country is the United States
 * and the international feed is not forced, or the international feed otherwise. The tasks parse
 * XML on a background thread and write into the shared arrays and the isReady and hasError flags,
 * so callers poll isReady before reading. An error in the US task makes it start the international
 * task instead.
 */
package com.lorlalia.gallifreyclockwidget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WeatherData {


	/**
	 * Both tasks read these when they build their request URLs. The setters take effect only on
	 * the next updateLocation.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Set by findCityState on each run. It selects the US task unless forceIntWS is true.
	 */
	private boolean isUSA;

	/**
	 * Address parts come from the first geocoder match. They keep an earlier run's values if a
	 * later lookup finds nothing or fails, and stay null until a lookup succeeds.
	 */
	private String city = null;
	private String state = null;
	private String address = null;
	private String zipcode = null;
	private String country = null;
	private String TAG = "WeatherDataClass";

	/**
	 * Parallel arrays sharing one index: slot x is x hours after the hour read in initArray. The
	 * getters hand out these arrays themselves, so writes made later by a task show up in arrays a
	 * caller already holds.
	 */
	private int[] time = new int[16];
	private String[] timeAP = new String[16];
	private int[] temp = new int[16];
	private int[] wind = new int[16];
	private int[] rain = new int[16];
	private int[] cloudCv = new int[16];
	
	/**
	 * isReady turns true when a task finishes its parsing pass, even if hasError is also set. It
	 * stays false when the download fails before parsing.
	 */
	private boolean isReady=false;
	private boolean hasError=false;

	private Context context;
	/**
	 * When true, run skips the country check and always starts the international task.
	 */
	private boolean forceIntWS=false;
	
	/**
	 * Starts the first lookup at once, so the data is usable only after isReady turns true.
	 */
	public WeatherData(Context context, double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.context = context;
		run();
	}
	
	/**
	 * Sets forceIntWS before run, so even the first lookup honours it.
	 */
	public WeatherData(Context context, double latitude, double longitude, boolean ForceIntWS) {
		this.forceIntWS=ForceIntWS;
		this.latitude = latitude;
		this.longitude = longitude;
		this.context = context;
		run();
	}
	
	/**
	 * Clears the flags and arrays before anything else, so a new lookup never reports the previous
	 * result as ready. The geocoder call runs synchronously on the caller's thread; the weather
	 * download happens later in the started task.
	 */
	private void run(){
		hasError=false;
		isReady=false;
		initArray();
		findCityState(context,latitude,longitude);
		if(forceIntWS==true){
			Log.i(TAG,"forceIntWS was set to true**");
			getINTWeather();
		}else{
			if(isUSA==true){
				getUSAWeather();}else{getINTWeather();}
		}
	}

	/**
	 * Example: at hour 22 the slots start 22, 23, 24, which the loop below turns into 10 pm, 11 pm
	 * and 12 am. Temperature, wind and rain are zeroed in slots 0 to 14.
	 */
	private void initArray() {
		Date date = new Date();
		@SuppressWarnings("deprecation")
		int hour = date.getHours();
		int x;
		for (x = 0; x < 15; x++) {
			time[x] = hour + x;
			temp[x] = 0;
			wind[x] = 0;
			rain[x] = 0;
		}
		// Only slots 0 to 13 are turned into 12-hour form, and slot 14 keeps its raw hour with no
		// label. Two subtractions cover up to 23+13=36, which becomes 12 am. Hour 12 stays 12 pm,
		// and hour 0 becomes 12 am.
		for(x=0; x<14; x++){
			timeAP[x] = "am";
			if(time[x]>11){timeAP[x]="pm";}
			if(time[x]>23){timeAP[x]="am";}
			if(time[x]>12){time[x] = time[x]-12;}
			if(time[x]>12){time[x] = time[x]-12;}
			if(time[x]==0){time[x] = 12;}
		}
	}
	
	/**
	 * Asks for at most one address. An empty result or an IOException leaves the address fields as
	 * they were, and isUSA is then decided from whatever country is already stored.
	 */
	private void findCityState(Context context,double lat, double lng) {
		Log.i(TAG, "TRY: Getting Location Information");
		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = gcd.getFromLocation(lat,lng, 1);
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0).getThoroughfare();
				state = addresses.get(0).getAdminArea();
				city = addresses.get(0).getLocality();
				zipcode = addresses.get(0).getPostalCode();
				country = addresses.get(0).getCountryName();
				Log.i(TAG, "TRY: Location Information found");
			}else{Log.i(TAG, "TRY: Unable to get Location Information,check internet");}
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "TRY: Geocoder error");
		}
		// This is a case-insensitive substring match. A null country selects the international
		// path.
		if(country != null && country.toLowerCase().contains("united states"))
		{isUSA=true;}else{isUSA=false;}
	}

	/**
	 * Both starters return at once; results arrive later in the shared arrays.
	 */
	private void getINTWeather()
	{
		Log.i(TAG, "Loading Internation Weather System");
		IntWeatherTask task = new IntWeatherTask();
		task.execute();
	}

	private void getUSAWeather()
	{
		Log.i(TAG, "Loading USA Weather System");
		UsaWeatherTask task = new UsaWeatherTask();
		task.execute();
	}

	public boolean isReady(){
		return isReady;
	}
	
	public boolean hasErrors(){
		return hasError;
	}

	public boolean isUSA(){
		return isUSA;
	}

	public void forceIntWS(boolean trueFalse){
		forceIntWS=trueFalse;
	}
	
	public void setLatitude(double latitude){
		this.latitude=latitude;}

	public void setLongitude(double longitude){
		this.longitude=longitude;}

	/**
	 * Reuses the current coordinates and forceIntWS, so call the setters first to look up a
	 * different point.
	 */
	public void updateLocation(){
		run();
	}
	

	
	public int[] getTime() {
		return time;
	}
	
	public String[] getAMPM() {
		return timeAP;
	}

	public int[] getTemperature() {
		return temp;
	}

	public int[] getWindSpeed() {
		return wind;
	}
	
	public int[] getChanceRain() {
		return rain;
	}

	public int[] getCloudCoverage() {
		return cloudCv;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getAddress() {
		return address;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getCountry() {
		return country;
	}
	
	/**
	 * Builds a text dump: the location fields (null ones print as "null" through string
	 * concatenation), one line per slot for slots 0 to 12, then the flags and coordinates.
	 */
	public String getAllData(){
		String allData ="";
		allData = allData+getCountry()+"\n"+getAddress()+"\n"+getCity()+", "+getState()+" "+getZipcode()+"\n\nTIME,TEMP,WIND,RAIN,CLOUD"+"\n";
		for (int x = 0; x < 13; x++) {
			allData = allData+time[x]+" "+timeAP[x]+" , "+temp[x] + " , " + wind[x]+ " , " + rain[x]+"%  , " + cloudCv[x]+"\n";
  
		}
		allData = allData+"\nhasError: "+hasErrors()+" , "+"isReady: "+isReady()+" , "+"isUSA: "+isUSA +"\n";
		allData = allData+"Latitude: "+latitude+"  ,  Longitude: "+longitude;
		return allData;
	}
	

	/**
	 * Reads the international XML forecast and places its samples three slots apart. It fills the
	 * two slots between neighbouring samples by averaging.
	 */
	private class IntWeatherTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			URL url = null;
			InputStream xmlFile = null;
			String weblink= "http://api.yr.no/weatherapi/locationforecast/1.8/?lat="+latitude+";lon="+longitude;
			
			try {
				Log.i(TAG, "TRY: loading URL INPUTSTREAM");
				url = new URL(weblink);
			} catch (MalformedURLException e) {e.printStackTrace();
			hasError=true;
				Log.i(TAG, "URL: error loading URL string");}
			
			Log.i(TAG, "TRY: RecieveData");
			try {
				Log.i(TAG, "TRY: opening URL to RecieveData");
				xmlFile = url.openStream();
				Log.i(TAG, "TRY: RecieveDataSuccessful");
			} catch (IOException e2) {e2.printStackTrace();
			hasError=true;
				Log.i(TAG, "TRY: RecieveDataFailed, check(Internet is enabled in Manifest and on phone)");}
			
			// Parsing is skipped when building the URL or opening the stream failed, and isReady
			// then stays false.
			if (hasError==false){
			Log.i(TAG, "api.yr.noWeather: startProcessing");

			DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {e1.printStackTrace();
			hasError=true;}
			Document doc = null;
			try {
				doc = builder.parse(xmlFile); 
			} catch (SAXException e1) {e1.printStackTrace();
			hasError=true;}catch (IOException e1) {e1.printStackTrace();
			hasError=true;}
			try{
				// The "*" query returns every element in document order. The walk therefore meets
				// each temperature element and then whatever wind, cloud and precipitation
				// elements follow it before the next temperature.
				NodeList list = doc.getElementsByTagName("*");
				int timeInc = 0;
				boolean firstSampleRead = false;
				boolean secondSampleRead = false;
				Log.i(TAG, "PARSING: Now Parsing Data into Array-Fields for DataTypes");
				for(int i=0;i<list.getLength();i++){
					Element element = (Element) list.item(i);
					// Each Celsius temperature element starts a new sample. The first goes to slot
					// 0 and the second moves timeInc to 3. Averaging waits for the third sample,
					// because at the second timeInc is still 0 and timeInc-3 would be negative.
					// Example: with temp[0]=10 and temp[3]=16, the third sample gives
					// temp[1]=(16+10)/2=13 and temp[2]=(16+13)/2=14, using integer division.
					if (element.getNodeName().contains("temperature") && (element.getAttribute("unit")).contains("celcius"))
					{
						Log.i(TAG,"found TEMP element: "+timeInc);
						if (firstSampleRead) {
							if (secondSampleRead) {
								temp[timeInc - 2] = (temp[timeInc] + temp[timeInc-3]) /2;
								temp[timeInc - 1] = (temp[timeInc] + temp[timeInc-2]) /2;
								wind[timeInc - 2] = (wind[timeInc] + wind[timeInc-3]) /2;
								wind[timeInc - 1] = (wind[timeInc] + wind[timeInc-2]) /2;
								rain[timeInc - 2] = (rain[timeInc] + rain[timeInc-3]) /2;
								rain[timeInc - 1] = (rain[timeInc] + rain[timeInc-2]) /2;
								cloudCv[timeInc - 2] = (cloudCv[timeInc] + cloudCv[timeInc-3]) /2;
								cloudCv[timeInc - 1] = (cloudCv[timeInc] + cloudCv[timeInc-2]) /2;
							}else{secondSampleRead=true;}
							timeInc = timeInc + 3;
						}else{firstSampleRead=true;}
					try{
						double tmp = Double.parseDouble(element.getAttribute("value"));
						temp[timeInc]=(int) Math.round(tmp);
					}catch (Exception e) {e.printStackTrace();}
					}
					// Wind, cloud and precipitation values land in the slot of the latest
					// temperature sample, or in slot 0 before the first one. A value that fails to
					// parse is only logged and leaves its slot as it was.
					if (element.getNodeName().contains("windSpeed") && (element.getAttribute("id")).contains("ff")){
						Log.i(TAG,"found WIND element");
						//Hours are always 0-(timeInc)
						try{
							double wnd = Double.parseDouble(element.getAttribute("mps"));
							wind[timeInc]=(int) Math.round(wnd);
						}catch (Exception e) {e.printStackTrace();}
					}
					if (element.getNodeName().contains("cloudiness") && element.getAttribute("id").contains("NN"))
					{
						Log.i(TAG,"found RAIN element");
						//Hours are always 0-(timeInc)
						try{double clds = Double.parseDouble(element.getAttribute("percent"));
						cloudCv[timeInc]=(int)Math.round(clds);
						}catch (Exception e) {e.printStackTrace();}
					}
					if (element.getNodeName().contains("precipitation") && element.getAttribute("unit").contains("mm")){
						Log.i(TAG,"found RAIN element");
						//Hours are always 0-(timeInc)
						try{double rain2 = Double.parseDouble(element.getAttribute("value"))*10;
						rain[timeInc]=(int)Math.round(rain2);
						}catch (Exception e) {e.printStackTrace();}
					}
					// timeInc first exceeds 13 when the sixth temperature sample moves it to 15.
					// That sample is stored in slot 15 and the walk then stops.
					if (timeInc>13)
					{i=list.getLength()+1;}/*Kills the loop if all it's found all Data Fields*/
				}  //END for loop getLength
			}catch (Exception e1) {
				hasError=true;
				Log.i(TAG, "PARSING: Something went wrong during parsing");}
			isReady=true;
			Log.i(TAG, "WeatherData Complete: Ready- "+isReady+" :: Error's- "+hasError);
			}
			return null;
			}//END DO in background
		}
		
		
	/**
	 * Reads the US digital forecast and copies four hourly series (temperature, precipitation
	 * percent, sustained wind and total cloud amount) directly into slots 0 to 14, one value per
	 * hour, with no averaging.
	 */
	private class UsaWeatherTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params) {
				URL url = null;
				InputStream xmlFile = null;
				String weblink= "http://forecast.weather.gov/MapClick.php?lat="+latitude+"&lon="+longitude+"&FcstType=digitalDWML";
				
				try {
					Log.i(TAG, "TRY: loading URL INPUTSTREAM");
					url = new URL(weblink);
				} catch (MalformedURLException e) {e.printStackTrace();
				hasError=true;
					Log.i(TAG, "URL: error loading URL string");}
				
				Log.i(TAG, "TRY: RecieveData");
				try {
					Log.i(TAG, "TRY: opening URL to RecieveData");
					xmlFile = url.openStream();
					Log.i(TAG, "TRY: RecieveDataSuccessful");
				} catch (IOException e2) {e2.printStackTrace();
				hasError=true;
					Log.i(TAG, "TRY: RecieveDataFailed, check(Internet is enabled in Manifest and on phone)");}
				
				if (hasError==false){
				Log.i(TAG, "GovWeather: startProcessing");

				DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = null;
				try {
					builder = factory.newDocumentBuilder();
				} catch (ParserConfigurationException e1) {e1.printStackTrace();
				hasError=true;}
				Document doc = null;
				try {
					doc = builder.parse(xmlFile); 
				} catch (SAXException e1) {e1.printStackTrace();
				hasError=true;}catch (IOException e1) {e1.printStackTrace();
				hasError=true;}
				try{
					NodeList list = doc.getElementsByTagName("*");
					Log.i(TAG, "PARSING: Now Parsing Data into Array-Fields for DataTypes");
					int x=0;
					boolean b_parse=false;
					
					for(int i=0;i<list.getLength();i++){
						Element element = (Element) list.item(i);
						if (element.getNodeName().contains("temperature") && (element.getAttribute("type")).contains("hourly"))
						{
							// Copies the next 15 value elements after this header into slots 0 to
							// 14, then moves i past them so the outer loop resumes after the
							// series. If the header holds fewer, the next element is not its child,
							// and the exception reaches the outer catch, which sets hasError.
							int childIndex=i;
							b_parse=true;x=0;
							while(b_parse==true){childIndex++;
							Element child = (Element) list.item(childIndex);
							if(child.getParentNode()!=element){throw new IllegalStateException("fewer than 15 values");}
								if(child.getNodeName().contains("value")){
									// A value that is not an integer sets hasError but still
									// advances x. Its slot keeps the earlier value, and the whole
									// result later falls back to the international source.
									try{temp[x]=Integer.parseInt(child.getTextContent());
									}catch (Exception e) {e.printStackTrace();hasError=true;}
	                                x++;
									if(x>14){b_parse=false;}
									i=childIndex;
								}
							}
					}
						// Uses the same copy pattern as the temperature series, filling rain with
						// percent values.
						if (element.getNodeName().contains("probability-of-precipitation") && (element.getAttribute("units")).contains("percent"))
						{
							int childIndex=i;
							b_parse=true;x=0;
							while(b_parse==true){childIndex++;
							Element child = (Element) list.item(childIndex);
							if(child.getParentNode()!=element){throw new IllegalStateException("fewer than 15 values");}
								if(child.getNodeName().contains("value")){
									try{rain[x]=Integer.parseInt(child.getTextContent());
									}catch (Exception e) {e.printStackTrace();hasError=true;}
									x++;
									if(x>14){b_parse=false;}
									i=childIndex;
								}
							}
						}
						// Uses the same pattern again, for sustained wind speed into wind.
						if(element.getNodeName().contains("wind-speed") && (element.getAttribute("type")).contains("sustained")){
							int childIndex=i;
							b_parse=true;x=0;
							while(b_parse==true){childIndex++;
							Element child = (Element) list.item(childIndex);
							if(child.getParentNode()!=element){throw new IllegalStateException("fewer than 15 values");}
								if(child.getNodeName().contains("value")){
									try{wind[x]=Integer.parseInt(child.getTextContent());
									}catch (Exception e) {e.printStackTrace();hasError=true;}
									x++;
									if(x>14){b_parse=false;}
									i=childIndex;
								}
							}
						}
							// Uses the same pattern once more, for total cloud amount into
							// cloudCv.
							if(element.getNodeName().contains("cloud-amount") && (element.getAttribute("type")).contains("total")){
								int childIndex=i;
								b_parse=true;x=0;
								while(b_parse==true){childIndex++;
								Element child = (Element) list.item(childIndex);
								if(child.getParentNode()!=element){throw new IllegalStateException("fewer than 15 values");}
									if(child.getNodeName().contains("value")){
										try{cloudCv[x]=Integer.parseInt(child.getTextContent());
										}catch (Exception e) {e.printStackTrace();hasError=true;}
										x++;
										if(x>14){b_parse=false;}
										i=childIndex;
									}
								}
							}
						}//END for loop getLength()
					}catch (Exception e1) {
					hasError=true;
					Log.i(TAG, "PARSING: Something went wrong during parsing");}
				isReady=true;
				Log.i(TAG, "WeatherData Complete: Ready- "+isReady+" :: Error's- "+hasError);
				}
				// Any error in this task, from the download through one bad value, discards the US
				// data. Flags and arrays are reset and the international task is started, so
				// isReady turns true again only when that task finishes its parsing.
				if(hasError==true){
					Log.i(TAG, "USA WS Unknown Error, substituting INT WS~ need one more moment...");
					hasError=false;
					isReady=false;
					initArray();
					getINTWeather();
				}
				return null;
				}//END DO in background
			}

		}
