/*
 * Fetches weather from HTTP JSON services on background threads and rewrites each reply into a
 * card-style JSON string handed to a ResultCallback2. The place-name and area-id entry points
 * download a reply and pass it, with the caller's result JSON, to the five-argument
 * buildWeatherJson. That builder yields either a list of candidate areas ("weather_select") or a
 * chosen day followed by the remaining days ("weather_one"). The latitude/longitude entry point
 * uses the two-argument builder, which keeps only the first day. Date helpers turn the spoken date
 * into the yyyyMMddHHmm form the query URLs take, and they format epoch-millisecond dates for
 * display.
 */
package com.renralia.watch.apps.speech.answer;

import android.text.TextUtils;
import android.util.Log;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtil{

	/**
	 * Does nothing when l is null, since the callback is the only output. Each call starts its own
	 * thread, and the callback runs on that thread. An IOException, unparseable JSON (the builder
	 * returns null) or a date that matches no day (the builder returns "") all end without a
	 * callback. The result argument is parsed only for data.result[0].pm25.
	 */
	public static void getWeatherInfos(final String result,final String date, final String gpsAddress, final String query, final ResultCallback2 l){
		if(l!=null){
			new Thread(){
				public void run() {
					super.run();
					StringBuffer sb=new StringBuffer();
					try {
						getCityId(gpsAddress);
						String formatDate=formatQueryDate(date);
						// The place name and the query text are URL-encoded as UTF-8, so spaces
						// and non-ASCII characters stay intact in the query string.
						String addressString=URLEncoder.encode(gpsAddress, "UTF-8");
						String questionString=URLEncoder.encode(query,"UTF-8");
						// lattype=1 goes with a place name and carries the query text. The area-id
						// variant sends lattype=2 and no text.
						String path="http://fitwear.speech.companion.example/api.json?taskCode=public.weather&name="+addressString+"&date="+formatDate+"&lattype=1&text="+questionString;
						URL url=new URL(path);
						HttpURLConnection conn= (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.connect();
						InputStream is=conn.getInputStream();
						BufferedReader reader=new BufferedReader(new InputStreamReader(is,"UTF-8"));
						String temp=null;
						// readLine strips line endings, so lines are rejoined with CRLF. The JSON
						// parser treats these as whitespace, so parsing is unaffected.
						while((temp=reader.readLine())!=null){
							sb.append(temp);
							sb.append("\r\n");
						}
						reader.close();
						String json=buildWeatherJson(result,sb.toString(), date, gpsAddress,query);
						Log.d("WeatherLog", "WeatherUtil getWeatherInfos result = "+json);
						// isEmpty covers both the null from a JSON failure and the "" from an
						// unmatched date, so the callback only ever receives a built card.
						if(!TextUtils.isEmpty(json)){
							l.onResult(json);
						}
						
					} catch (IOException e) {
						Log.i("WeatherLog", "Weather IOException: "+e.getMessage());
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Follows the same flow as getWeatherInfos, but the area id goes into the URL as given and
	 * there is no city-id lookup. gpsAddress and query only reach the builder, which uses them as
	 * the location label and the echoed query.
	 */
	public static void getWeatherInfosByAreaId(final String result,final String date, final String areaId, final String gpsAddress, final String query,  final ResultCallback2 l){
		if(l!=null){
			new Thread(){
				public void run() {
					super.run();
					StringBuffer sb=new StringBuffer();
					try {
						String formatDate=formatQueryDate(date);
						String path="http://fitwear.speech.companion.example/api.json?taskCode=public.weather&name="+areaId+"&date="+formatDate+"&lattype=2";
						URL url=new URL(path);
						HttpURLConnection conn= (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.connect();
						InputStream is=conn.getInputStream();
						BufferedReader reader=new BufferedReader(new InputStreamReader(is,"UTF-8"));
						String temp=null;
						while((temp=reader.readLine())!=null){
							sb.append(temp);
							sb.append("\r\n");
						}
						reader.close();
						String json=buildWeatherJson(result,sb.toString(), date, gpsAddress, query);
						Log.d("WeatherLog", "WeatherUtil getWeatherInfosByAearId result = "+json);
						if(!TextUtils.isEmpty(json)){
							l.onResult(json);
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Walks content.data[0].params.pageData in weatherJson with getJSON* calls. A missing level
	 * throws, which the catch turns into a null result. cityJson must also be valid JSON, or the
	 * same null follows. Returns "" when no day in pageData matches the requested date.
	 */
	private static String buildWeatherJson(String cityJson,String weatherJson, String date, String gpsAddress, String query){
		JSONObject retObj=new JSONObject();
		
		try {
			// An empty date is replaced by today's date in detail_data_format. This gives the
			// select entries a concrete date_time and lets the isToday check compare it directly.
			if(TextUtils.isEmpty(date)){
				Date dateTemp = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat(CompanionApplication.getInstance().getString(R.string.detail_data_format));
				date=sdf.format(dateTemp);
			}
			JSONObject objJson=new JSONObject(weatherJson);
			JSONObject contentJson=objJson.getJSONObject("content");
			JSONArray dataJson=contentJson.getJSONArray("data");
			JSONObject paramsJson=dataJson.getJSONObject(0).getJSONObject("params");
			JSONArray pageDataJson=paramsJson.getJSONArray("pageData");
			
			//----aqi-----
			JSONObject newAppResultJson=(JSONObject) null;
			JSONArray newAppResultJsonArray=(JSONArray) null;
			JSONObject retDataJson=new JSONObject();
			JSONObject retParamsJson=new JSONObject();
			JSONObject appResultJson=new JSONObject();
			JSONArray appResultArray=new JSONArray();
			JSONArray pageDatasJson=new JSONArray();
			// The opt* chain tolerates a missing "data" object or an empty "result" array. In
			// those cases newAppResultJson stays null and the today card gets no pm25 field.
			JSONObject pmJsonObject=new JSONObject(cityJson);
			JSONObject dataJsonObject = null;
			if(pmJsonObject!=null){
				dataJsonObject = pmJsonObject.optJSONObject("data");
			}
			if(dataJsonObject != null){
				newAppResultJsonArray = dataJsonObject.optJSONArray("result");
			}
			if(newAppResultJsonArray!=null && newAppResultJsonArray.length()>0){
				newAppResultJson=newAppResultJsonArray.optJSONObject(0);
			}
			// several matching areas: return them for selection
			String stcode = objJson.optString("stcode");
			// Each candidate copies the area fields from the reply and adds the caller's
			// query_text and date_time. This branch returns before any day matching, so both date
			// and isToday are irrelevant here.
			if("2".equals(stcode)){
				for (int i = 0; i < pageDataJson.length(); i++) {
					JSONObject pageDatasJson2=new JSONObject();
					JSONObject pageDataJson0=pageDataJson.optJSONObject(i);

					String area_id=pageDataJson0.optString("area_id");
					pageDatasJson2.put("area_id", area_id);
					String district_cn=pageDataJson0.optString("district_cn");
					pageDatasJson2.put("district_cn", district_cn);
					String district_en=pageDataJson0.optString("district_en");
					pageDatasJson2.put("district_en", district_en);
					String id=pageDataJson0.optString("id");
					pageDatasJson2.put("id", id);
					String name_cn=pageDataJson0.optString("name_cn");
					pageDatasJson2.put("name_cn", name_cn);
					String name_en=pageDataJson0.optString("name_en");
					pageDatasJson2.put("name_en", name_en);
					String province_cn=pageDataJson0.optString("province_cn");
					pageDatasJson2.put("province_cn", province_cn);
					String province_en=pageDataJson0.optString("province_en");
					pageDatasJson2.put("province_en", province_en);
					String version_=pageDataJson0.optString("version_");
					pageDatasJson2.put("version_", version_);
					pageDatasJson2.put("query_text", query);
					pageDatasJson2.put("date_time", date);
					pageDatasJson.put(i, pageDatasJson2);
				}
				retParamsJson.put("pageData", pageDatasJson);
				retParamsJson.put("tts", "");
				appResultJson.put("params", retParamsJson);
				appResultJson.put("type", "weather_select");
				
				appResultArray.put(0, appResultJson);
				retDataJson.put("data", appResultArray);
				retDataJson.put("task", "public.weather");
				retDataJson.put("query", query);
				retDataJson.put("confidence", 0.8);
				retObj.put("content", retDataJson);
				retObj.put("msg", objJson.optString("msg"));
				retObj.put("status", objJson.optString("status"));
				
				return retObj.toString();
			}
			boolean hasdata=false;
			JSONObject pageDatasJson2=new JSONObject();
			// In the today case, the first pageData entry is taken as today without checking its
			// date. Only this case fills currentTemp and pm25, and it takes location from the
			// reply's "city" field.
			if(WeatherUtil.isToday(date)){
				hasdata = true;
				JSONObject pageDataJson0=pageDataJson.optJSONObject(0);
				String week0=pageDataJson0.optString("week");
				pageDatasJson2.put("weekDay", week0);
				String ptivity=pageDataJson0.optString("city");
				pageDatasJson2.put("location", ptivity);
				String date0 = formatDate(pageDataJson0.optLong("date"), CompanionApplication.getInstance().getString(R.string.detail_weather_data_format));
				pageDatasJson2.put("date", date0);
				String weatherImg0=pageDataJson0.optString("weatherimg");
				pageDatasJson2.put("weatherImg", weatherImg0);
				String currenttemp0=pageDataJson0.optString("currenttemp");
				pageDatasJson2.put("currentTemp", currenttemp0);
				String weather0=pageDataJson0.optString("weather");
				pageDatasJson2.put("weather", weather0);
				String tips0=pageDataJson0.optString("tips");
				pageDatasJson2.put("tips", tips0);
				String maxtemp0=pageDataJson0.optString("maxtemp");
				pageDatasJson2.put("maxTemp", maxtemp0);
				String mintemp0=pageDataJson0.optString("mintemp");
				pageDatasJson2.put("minTemp", mintemp0);
				
				if(newAppResultJson!=null){
					String pm=newAppResultJson.optString("pm25");
					pageDatasJson2.put("pm25", pm);
				}
				
			}else{

				// Otherwise the first entry whose date, rendered as yyyy-MM-dd in the device's
				// default zone, equals date wins, and the loop breaks. A date in any other format
				// never matches. The matched card gets a blank currentTemp, takes its location
				// from gpsAddress and has no pm25.
				for (int i = 0; i < pageDataJson.length(); i++) {
					JSONObject jsonObject = pageDataJson.optJSONObject(i);
					Date dateTemp = new Date(jsonObject.optLong("date"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String dateStr = sdf.format(dateTemp);
					if(dateStr.equals(date)){
						hasdata=true;
						String week0=jsonObject.optString("week");
						pageDatasJson2.put("weekDay", week0);
						String ptivity=gpsAddress;
						pageDatasJson2.put("location", ptivity);
						String date0 = formatDate(jsonObject.optLong("date"), CompanionApplication.getInstance().getString(R.string.detail_weather_data_format));
						pageDatasJson2.put("date", date0);
						String weatherImg0=jsonObject.optString("weatherimg");
						pageDatasJson2.put("weatherImg", weatherImg0);
						String currenttemp0="";
						pageDatasJson2.put("currentTemp", currenttemp0);
						String weather0=jsonObject.optString("weather");
						pageDatasJson2.put("weather", weather0);
						String tips0=jsonObject.optString("tips");
						pageDatasJson2.put("tips", tips0);
						String maxtemp0=jsonObject.optString("maxtemp");
						pageDatasJson2.put("maxTemp", maxtemp0);
						String mintemp0=jsonObject.optString("mintemp");
						pageDatasJson2.put("minTemp", mintemp0);
						
						break;
					}
				}
			}
			// Nothing matched, so an empty string is returned. Callers treat it as no result.
			if(!hasdata){
				return "";
			}
				
			// Index 0 holds the chosen day. Indices 1 to n-1 copy the reply's entries 1 to n-1 in
			// order, whichever entry matched, and those copies have no currentTemp or location.
			pageDatasJson.put(0, pageDatasJson2);
			for (int i = 1; i < pageDataJson.length(); i++) {
				JSONObject pageDatasJson3 = new JSONObject();
				JSONObject pageDataJson1 = pageDataJson.optJSONObject(i);
				String week1 = pageDataJson1.optString("week");
				pageDatasJson3.put("weekDay", week1);
				String date1 = formatDate(pageDataJson1.optLong("date"), CompanionApplication.getInstance().getString(R.string.detail_weather_data_format));
				pageDatasJson3.put("date", date1);
				String weatherImg1 = pageDataJson1.optString("weatherimg");
				pageDatasJson3.put("weatherImg", weatherImg1);
				String weather1 = pageDataJson1.optString("weather");
				pageDatasJson3.put("weather", weather1);
				String tips1 = pageDataJson1.optString("tips");
				pageDatasJson3.put("tips", tips1);
				String maxtemp1 = pageDataJson1.optString("maxtemp");
				pageDatasJson3.put("maxTemp", maxtemp1);
				String mintemp1 = pageDataJson1.optString("mintemp");
				pageDatasJson3.put("minTemp", mintemp1);
				pageDatasJson.put(i, pageDatasJson3);
			}

			// Wraps the days in the common envelope: content.data[0] holds params and type,
			// content also carries task, query and a fixed confidence of 0.8, and msg and status
			// are echoed from the reply.
			retParamsJson.put("pageData", pageDatasJson);
			retParamsJson.put("tts", "");
			appResultJson.put("params", retParamsJson);
			appResultJson.put("type", "weather_one");
			
			appResultArray.put(0, appResultJson);
			retDataJson.put("data", appResultArray);
			retDataJson.put("task", "public.weather");
			retDataJson.put("query", query);
			retDataJson.put("confidence", 0.8);
			retObj.put("content", retDataJson);
			retObj.put("msg", objJson.optString("msg"));
			retObj.put("status", objJson.optString("status"));

			return retObj.toString();
		} catch (JSONException e) {
			Log.d("WeatherLog", "WeatherUtil buildWeatherJson e = "+e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The connect and read timeouts are both 5000 ms. Only an HTTP 200 reply is parsed, and other
	 * statuses or an IOException end without a callback. Only null is filtered here, so an
	 * empty-string result still reaches the callback.
	 */
	public static void getWeatherByLatLng(final String lat, final String lng, final String query, final ResultCallback2 l){
		if(l!=null){
			new Thread(){
				public void run() {
					super.run();
					try {
						// The request date is the current local time as yyyyMMddHHmm.
						String date=getCurrentDateTime();
						String path="http://weatherabord.companion.example/weather/api/outWeather.json?la="+lat+"&lo="+lng+"&date="+date;
						HttpGet httpGet=new HttpGet(path);
						HttpClient httpClient=new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
						HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
						HttpResponse httpResponse=httpClient.execute(httpGet);
						if(httpResponse.getStatusLine().getStatusCode()==200){
							String jsonResult=EntityUtils.toString(httpResponse.getEntity());
							String json=buildWeatherJson(jsonResult,query);
							Log.d("WeatherLog", "WeatherUtil getWeatherInfos json = "+json);
							if(json!=null){
								l.onResult(json);	
							}
							
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	
	/**
	 * Reads the lowercase key "pagedata" with optJSONArray, so a missing or empty array gives ""
	 * rather than an exception. Only the first entry is used. Its "date" is read with getLong, so
	 * a missing or non-numeric value throws and the method returns null.
	 */
	private static String buildWeatherJson(String weatherJson, String query){
		JSONObject retObj=new JSONObject();
		
		try {
			JSONObject objJson=new JSONObject(weatherJson);
			JSONObject contentJson=objJson.getJSONObject("content");
			JSONArray dataJson=contentJson.getJSONArray("data");
			JSONObject paramsJson=dataJson.getJSONObject(0).getJSONObject("params");
			JSONArray pageDataJson=paramsJson.optJSONArray("pagedata");
			
			boolean hasdata=false;
			JSONObject pageDatasJson2=new JSONObject();
			if(pageDataJson!=null && pageDataJson.length()>0){
				hasdata=true;
				JSONObject pageDataJson0=pageDataJson.optJSONObject(0);
				String week0=pageDataJson0.optString("week");
				pageDatasJson2.put("weekDay", week0);
				String ptivity=pageDataJson0.optString("city");
				pageDatasJson2.put("location", ptivity);
				// This path shows the date as month abbreviation plus day, not the resource
				// pattern the other builder uses.
				String date0=formatMonthDay(pageDataJson0.getLong("date"));
				pageDatasJson2.put("date", date0);
				String weatherImg0=pageDataJson0.optString("weatherimg");
				pageDatasJson2.put("weatherImg", weatherImg0);
				String currenttemp0=pageDataJson0.optString("currenttemp");
				pageDatasJson2.put("currentTemp", currenttemp0);
				String weather0=pageDataJson0.optString("weather");
				pageDatasJson2.put("weather", weather0);
				String tips0=pageDataJson0.optString("tips");
				pageDatasJson2.put("tips", tips0);
				String maxtemp0=pageDataJson0.optString("maxtemp");
				pageDatasJson2.put("maxTemp", maxtemp0);
				String mintemp0=pageDataJson0.optString("mintemp");
				pageDatasJson2.put("minTemp", mintemp0);
				
			}
			if(!hasdata){
				return "";
			}

			JSONArray pageDatasJson=new JSONArray();
			pageDatasJson.put(0, pageDatasJson2);

			JSONObject retParamsJson=new JSONObject();
			retParamsJson.put("pageData", pageDatasJson);
			retParamsJson.put("tts", "");
			JSONObject appResultJson=new JSONObject();
			appResultJson.put("params", retParamsJson);
			appResultJson.put("type", "weather_one");
			JSONArray appResultArray=new JSONArray();
			appResultArray.put(0, appResultJson);
			JSONObject retDataJson=new JSONObject();
			retDataJson.put("data", appResultArray);
			retDataJson.put("task", "public.weather");
			retDataJson.put("query", query);
			retDataJson.put("confidence", 0.8);
			retObj.put("content", retDataJson);
			retObj.put("msg", objJson.optString("msg"));
			retObj.put("status", objJson.optString("status"));

			return retObj.toString();
		} catch (JSONException e) {
			Log.d("WeatherLog", "WeatherUtil buildWeatherJson e = "+e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so adding 1 maps it into 1..12. The day is not padded, so
	 * month index 0 with day 5 gives "Jan 5".
	 */
	private static String formatMonthDay(long time){
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return getMonthAbbreviation(calendar.get(Calendar.MONTH)+1)+" "+calendar.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * Any value outside 1..12 falls through to the default and returns "".
	 */
	public static String getMonthAbbreviation(int month) {
        String monthStr = "";
        switch (month) {
        case 1:
            return "Jan";
        case 2:
            return "Feb";
        case 3:
            return "Mar";
        case 4:
            return "Apr";
        case 5:
            return "May";
        case 6:
            return "Jun";
        case 7:
            return "Jul";
        case 8:
            return "Aug";
        case 9:
            return "Sep";
        case 10:
            return "Oct";
        case 11:
            return "Nov";
        case 12:
            return "Dec";
        
        default:
            break;
        }
		return monthStr;
	}
	
	/**
	 * Returns true for an empty date, for today's date formatted with detail_data_format, or for
	 * the literal 今天. Any other form, including today's date in a different pattern, counts as not
	 * today.
	 */
	private static boolean isToday(String date) {
		Date dateTemp = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(CompanionApplication.getInstance().getString(R.string.detail_data_format));
		String dateTemp1 = sdf.format(dateTemp);
		if(TextUtils.isEmpty(date) || (date.equals(dateTemp1)) || ("今天").equals(date)){
			return true;
		}
		return false;
	}
	
	/**
	 * A dashed date loses its dashes and gains 0000 as hour and minute, so yyyy-MM-dd becomes
	 * yyyyMMdd0000. Any text containing 今天, or an empty date, becomes the current time as
	 * yyyyMMddHHmm. Anything else gets 0000 appended unchanged, so yyyyMMdd becomes yyyyMMdd0000.
	 */
	public static String formatQueryDate(String date){
		String newDate="";
		if(!TextUtils.isEmpty(date)){
			if(date.contains("-")){
				newDate=date.replace("-", "")+"0000";
			}else if(date.contains("今天")){
				Date dateTemp = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
				newDate=sdf.format(dateTemp);
			} else {
				newDate=date+"0000";
			}
		}else{
			Date dateTemp = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			newDate=sdf.format(dateTemp);
		}
		
		return newDate;
	}
	
	/**
	 * 获取当前日历(yyyyMMddHHmm)
	 * @return 当前时间，格式 yyyyMMddHHmm
	 */
	public static String getCurrentDateTime(){
		// The Calendar already uses the default zone when it is created. Resetting the default to
		// its own id therefore leaves the fields read below unchanged.
		String timeZoneId = TimeZone.getDefault().getID();
		Calendar calendar = Calendar.getInstance();
		TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
		int curYear = calendar.get(Calendar.YEAR);
		int curMonth = calendar.get(Calendar.MONTH);//得到月份
		int curDay= calendar.get(Calendar.DAY_OF_MONTH);//得到几号
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		// MONTH is zero-based, hence the +1. For example, month index 0, day 7, hour 9 and minute
		// 5 append "01", "07", "09" and "05" after the year.
		StringBuilder date=new StringBuilder().append(curYear).append(padTwoDigits(curMonth+1))
				.append(padTwoDigits(curDay))
				.append(padTwoDigits(hourOfDay))
				.append(padTwoDigits(minute));
		return date.toString();
	}

	/**
	 * 格式化数字，如01
	 */
	private static String padTwoDigits(int digit) {
		// %02d adds a leading zero below 10, so 7 becomes "07". Values of 10 or more print as they
		// are.
		return String.format("%02d", digit);
	}

	/**
	 * Sends the name as a UTF-8 form-encoded query with 5-second connect and read timeouts. cityId
	 * is taken only when msg equals "success". A non-200 status, an IOException, a JSONException
	 * or an empty id all fall back to the fixed id below, so the result is never empty.
	 */
	private static String getCityId(String cityName){
		
		StringBuffer sb=new StringBuffer();
		try {
			String path="http://weather.cn.companion.example/WeatherAPI/weather/getCityId?"+URLEncodedUtils.format(createNameParams(cityName), "UTF-8");
			HttpGet httpGet=new HttpGet(path);
			HttpClient httpClient=new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
			HttpResponse httpResponse=httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				String jsonResult=EntityUtils.toString(httpResponse.getEntity());
				JSONObject json=new JSONObject(jsonResult);
				String msg=json.optString("msg");
				if("success".equals(msg)){
					sb.append(json.optString("cityId"));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(sb)){
			sb.append("101020100");
		}
		return sb.toString();
	}

	/**
	 * The pattern is applied with the device's default locale and time zone. A new
	 * SimpleDateFormat is built on every call, so no formatter instance is shared between the
	 * worker threads. This matters because SimpleDateFormat is not thread-safe.
	 */
	private static String formatDate(long time, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date date = new Date(time);
		return sdf.format(date);
	}

	/**
	 * Builds the single pair name=cityName. URLEncodedUtils.format then encodes it into the query
	 * string.
	 */
	private static ArrayList<NameValuePair> createNameParams(String cityName){
		ArrayList<NameValuePair> arrayList=new ArrayList<NameValuePair>();
		arrayList.add(new BasicNameValuePair("name", cityName));
		return arrayList;
	}
	
	
}
