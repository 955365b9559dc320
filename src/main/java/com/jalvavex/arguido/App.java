package com.jalvavex.arguido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The application: shared state of every screen (context, databases, login, culture, fonts,
 * location, the working track) and the helpers that several screens call.
 */
public class App extends Application {

	public static Context context;
	public static DataBaseHelper myDbHelper;
	public static DataBaseHelper myWtAGMDbHelper;
	public static String culture = "pl";
	public static String Login = "";
	public static String SERVICE_URI;
	public static HttpParams httpParameters;
	public static HttpClient httpClient;
	public static LocationManager locManager;
	public static Location loc;
	public static JSONObject tr = new JSONObject();
	public static JSONArray nearbyPois = new JSONArray();
	public static String syncT;
	public static Typeface font_HNLight;
	public static Typeface font_HNThin;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		myDbHelper = new DataBaseHelper(context, "arguido.db", DataBaseHelper.MAIN_SCHEMA);
		myWtAGMDbHelper = new DataBaseHelper(context, "wtagm.db", DataBaseHelper.WTAGM_SCHEMA);
		culture = Locale.getDefault().getLanguage();
		Login = PreferenceManager.getDefaultSharedPreferences(context).getString("login", "");
		SERVICE_URI = getString(R.string.service_uri);
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		font_HNLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
		font_HNThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		new RegisterTask().execute(getString(R.string.gcm_sender_id));
	}

	/**
	 * Registers this device for push notices and hands the registration id to the guide server.
	 */
	static class RegisterTask extends NetHelper.AsyncTaskP<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String regId = GoogleCloudMessaging.getInstance(context).register(params[0]);
				return NetHelper.RegisterGCM(regId, this);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public static boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}

	/**
	 * Asks to turn GPS on: yes opens the location settings, no starts the given intent all the same.
	 */
	public static void displayPromptForEnablingGPS(final Activity activity, final Intent intent) {
		gpsPrompt(activity)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						d.cancel();
						activity.startActivity(intent);
					}
				})
				.create().show();
	}

	/**
	 * Says that GPS is needed: yes opens the location settings, no only closes.
	 */
	public static void enforceEnablingGPS(final Activity activity) {
		gpsPrompt(activity)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						d.cancel();
					}
				})
				.create().show();
	}

	/** The GPS prompt whose yes opens the location settings. */
	private static AlertDialog.Builder gpsPrompt(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.brak_gps)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						d.dismiss();
					}
				});
	}

	/**
	 * Whether the device has what the AR screens need: camera, compass, accelerometer and GPS.
	 */
	public static boolean checkFeatures() {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
				&& pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
				&& pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	/**
	 * A blurred copy of the bitmap: a box blur of the given radius, horizontal then vertical.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		blurPass(pix, tmp, w, h, radius, 1, w);
		blurPass(tmp, pix, h, w, radius, w, 1);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One pass of the box blur along lines of length len, stepping step between pixels of a line
	 * and lineStep between lines.
	 */
	private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
