/*
 * Builds Android intents that hand a route or a single place to one of four third-party map apps,
 * chosen by package name, and reports which of those apps are on the device. Both builders parse
 * the latitude and longitude strings into a Coordinate and pass it through CoordinateConverter,
 * then branch on the package. Some branches put the converted values into the URI, while others
 * put in the raw strings or only addresses. The chooser activity calls getInstalledMapPackages
 * first to decide which rows to show, then calls one of the builders for the row tapped. Any
 * package outside the four yields ThirdPartyMapException.
 */
package com.renralia.watch.thirdmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.renralia.speech.location.Coordinate;
import com.renralia.watch.common.CoordinateConverter;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class MapIntentHelper {

	/**
	 * Throws ThirdPartyMapException for an unknown package and URISyntaxException if the Baidu
	 * intent URI can't be parsed. travelMode arrives as one of three Chinese labels and is
	 * rewritten into each app's own mode value. A label that matches none is passed on unchanged,
	 * except in the Sogou branch.
	 */
	public static Intent createNaviIntent(String startLat, String startLng, String startAddress, String endAddress, String endLat, String endLng, String mapPackageName,String travelMode,String startCity,String endCity)throws ThirdPartyMapException, URISyntaxException {
		Intent intent = null;
		Coordinate start = Coordinate.parse(startLat, startLng);
		Coordinate end = Coordinate.parse(endLat, endLng);
		// The converted start and end are used only by the Gaode branch; Baidu and Sogou use the
		// raw argument strings, and Google uses the addresses only.
		start=CoordinateConverter.convert(start);
		end=CoordinateConverter.convert(end);
		if (mapPackageName.equals("com.baidu.BaiduMap")) {
			if(travelMode.equals("驾车"))
				travelMode="driving";
			else
				if(travelMode.equals("步行"))
					travelMode="walking";
				else
					if(travelMode.equals("公交"))
						travelMode="transit";
			// Transit routes send a single region taken from startCity, while other modes send
			// separate origin_region and destination_region values. In both cases the destination
			// is given by its address alone, with no coordinates.
			if(travelMode.equals("transit")){
				String uriString = "intent://map/direction?origin=latlng:"+Uri.encode(startLat)+","+Uri.encode(startLng)+"|name:"+Uri.encode(startAddress)+
						"&destination="+Uri.encode(endAddress)+
						"&mode="+Uri.encode(travelMode)+ 
						"&region="+Uri.encode(startCity)+"&referer="+"Acme|AcmeApp"+"#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
				// getIntent parses an intent: URI whose fragment sets scheme bdapp and package
				// com.baidu.BaiduMap, so the result is aimed at the Baidu app directly.
				intent=Intent.getIntent(uriString);
			}else {
				String uriString = "intent://map/direction?origin=latlng:"+Uri.encode(startLat)+","+Uri.encode(startLng)+"|name:"+Uri.encode(startAddress)+
						"&destination="+Uri.encode(endAddress)+
						"&mode="+Uri.encode(travelMode)+ 
						"&origin_region="+Uri.encode(startCity)
						+ "&destination_region="+Uri.encode(endCity)+"&referer="+"Acme|"+"AcmeApp"+"#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
				intent=Intent.getIntent(uriString);
			}
		} else if (mapPackageName.equals("com.autonavi.minimap")) {
			if(travelMode.equals("驾车"))
				travelMode="2";
			else
				if(travelMode.equals("步行"))
					travelMode="4";
				else
					if(travelMode.equals("公交"))
						travelMode="1";
			// Coordinates from the converted Coordinate are appended as they stand, while names
			// are URI-encoded so that spaces, Chinese text or '&' can't break the query.
			Uri uri = Uri.parse("androidamap://route?"
					+ "sourceApplication=" + "AcmeApp"
					+ "&slat=" + start.getLatitude()
					+ "&slon=" + start.getLongitude()
					+ "&sname=" + Uri.encode(startAddress)
					+ "&dlat=" + end.getLatitude()
					+ "&dlon=" + end.getLongitude()
					+ "&dname=" + Uri.encode(endAddress)
					+ "&dev=0"
					+ "&m=" + "2"
					+ "&t="+travelMode
					+ "&showType=1");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// setPackage restricts resolution to Gaode, so if it is absent startActivity throws
			// ActivityNotFoundException rather than offering another app.
			intent.setPackage(mapPackageName);
		} else if (mapPackageName.equals("com.google.android.apps.maps")) {
			Log.d("DEBUG", String.valueOf(startAddress));
			if(travelMode.equals("驾车"))
				travelMode="d";
			else
				if(travelMode.equals("步行"))
					travelMode="w";
				else
					if(travelMode.equals("公交"))
						travelMode="r";
			// Only the start and end addresses reach this URL, with no coordinates, and dirflg
			// carries the mode letter chosen above.
			Uri uri = Uri.parse("http://ditu.google.cn/maps?"
					+ "f=" + "d"
					+ "&source=" + "s_d"
					+ "&saddr=" + Uri.encode(startAddress)
					+ "&daddr=" + Uri.encode(endAddress)
					+ "&dirflg=" + travelMode
					+ "&hl=zh");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(0);
			// setClassName targets one activity inside Google Maps explicitly instead of letting
			// the system pick any handler for the http URL.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		} else if (mapPackageName.equals("com.sogou.map.android.maps")) {
			// Unlike the other branches, an unrecognised mode here falls back to "d", the same
			// value chosen for the driving label.
			if(travelMode.equals("驾车"))
				travelMode="d";
			else
				if(travelMode.equals("步行"))
					travelMode="w";
				else
					if(travelMode.equals("公交"))
						travelMode="b";
					else
						travelMode="d";
			// Each point is written as lat,lng(encoded name), for example "39.9,116.4(" followed
			// by the encoded address and ")", using the raw argument strings.
			String preposition = startLat
					+ ","
					+ startLng
					+ "("
					+ Uri.encode(startAddress)
					+ ")";

			String destination = endLat
					+ ","
					+ endLng
					+ "("
					+ Uri.encode(endAddress)
					+ ")";
			Uri uri = Uri.parse("http://map.sogou.com/map_api?"
					+ "from=" + preposition
					+ "&to=" + destination
					+ "&by=" + travelMode);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.sogou.map.android.maps");
		} else {
			// Reached for any package other than the four handled above.
			throw new ThirdPartyMapException("No third party map install");
		}

		return intent;
	}

	/**
	 * Builds an intent that shows one place. Baidu uses the raw lat and lng with poiName as title
	 * and centerAddress as content. Gaode and Google use the converted center with poiName, and
	 * Sogou searches centerAddress at the converted center.
	 */
	public static Intent createPoiIntent(String centerAddress, String mapPackageName, String lat, String lng, String poiName)throws ThirdPartyMapException, URISyntaxException {
		Intent intent = null;
		Log.d("DEBUG", String.valueOf(centerAddress));
		Coordinate center = Coordinate.parse(lat, lng);
		center=CoordinateConverter.convert(center);
		if (mapPackageName.equals("com.baidu.BaiduMap")) {
			String uriString = "intent://map/marker?"
					+"location="+Uri.encode(lat)+","+Uri.encode(lng)
					+"&title="+Uri.encode(poiName)
					+"&content="+Uri.encode(centerAddress)
					+"&src=Acme|AcmeApp"
					+"#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
			Log.d("ThirdPartyMapManager", uriString);
			intent = Intent.getIntent(uriString);
		} else if (mapPackageName.equals("com.autonavi.minimap")) {
			String uriString ="androidamap://viewMap?"+
					 "sourceApplication=" + "AcmeApp"
					 + "&poiname="+Uri.encode(poiName)
					 + "&lat="+center.getLatitude()+
					 "&lon="+center.getLongitude()+
					"&dev=0";
			Uri uri = Uri.parse(uriString);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage("com.autonavi.minimap");
		} else if (mapPackageName.equals("com.google.android.apps.maps")) {
			// The q parameter has the form encodedName@lat,lng, carrying the place name and the
			// converted position together.
			Uri uri = Uri.parse("http://ditu.google.cn/maps?"
					+ "hl=" + "zh"
					+ "&mrt=" + "loc"
					+ "&q=" + Uri.encode(poiName)
				+ "@"+ center.getLatitude() + "," + center.getLongitude());
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(0);
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		} else if ("com.sogou.map.android.maps".equals(mapPackageName)) {
			String uriString = "http://map.sogou.com/map_api?what="
					+Uri.encode(centerAddress)+"@"+center.getLatitude()+","+center.getLongitude();
			Uri uri = Uri.parse(uriString);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.sogou.map.android.maps");
		} else {
			throw new ThirdPartyMapException("No third party map install");
		}

		return intent;
	}


	@SuppressLint("SdCardPath")
	private static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstall = false;
		if (packageName != null && !"".equals(packageName)) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				if (info != null) {
					isInstall = true;
				}
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				isInstall = false;
			}
		}
		return isInstall;
	}

	/**
	 * Checks the four supported packages in a fixed order (Baidu, Gaode, Google, Sogou), so the
	 * list keeps that order and is empty, not null, when none are present.
	 */
	public static ArrayList<String> getInstalledMapPackages(Context context) {
		ArrayList<String> packageNames = new ArrayList<String>();
		if (isPackageInstalled(context, "com.baidu.BaiduMap")) {
			packageNames.add("com.baidu.BaiduMap");
		}
		if (isPackageInstalled(context, "com.autonavi.minimap")) {
			packageNames.add("com.autonavi.minimap");
		}
		if (isPackageInstalled(context, "com.google.android.apps.maps")) {
			packageNames.add("com.google.android.apps.maps");
		}
		if (isPackageInstalled(context, "com.sogou.map.android.maps")) {
			packageNames.add("com.sogou.map.android.maps");
		}
		return packageNames;
	}


}
