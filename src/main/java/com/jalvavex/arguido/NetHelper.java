/*
 * Bridges the app's local SQLite tables and a remote JSON web service over HTTP. Every network
 * call goes through SendGetRequest or SendPostRequest, which build the URL from App.SERVICE_URI
 * and put a new client into the shared App.httpClient each time. The body is then read by one of
 * the two ResponseToString overloads; the one that takes a task publishes percentages through an
 * AsyncTaskP. Download methods such as ImportTrack, SyncPois and GenerateGuide parse the JSON and
 * write icons, coupon images and unzipped templates into the app's private files. They also insert
 * or update Track, POI, locale, parameter, comment and link rows, matching existing rows by the
 * server id held in sourceId, while GetTrack and SaveTrack read those tables back into JSON and
 * use the negated local _id for rows that have no sourceId yet.
 */
package com.jalvavex.arguido;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own: apart from the nested AsyncTaskP, every method is static and works
 * through the shared fields of App, so all callers reuse App.httpClient, App.context and the same
 * opened database.
 */
public class NetHelper {
	
	/**
	 * Posts the JSON body se to the endpoint named by sc; for example, sc "SaveTrack" gives
	 * App.SERVICE_URI + "/SaveTrack". A new DefaultHttpClient built from App.httpParameters
	 * replaces App.httpClient before each call. Any exception is printed and null is returned, so
	 * callers see either null or the raw response with whatever status the server sent, including
	 * non-200 ones.
	 */
	public static HttpResponse SendPostRequest(String sc, StringEntity se)
	{
		HttpResponse response=null;
		try{
			App.httpClient = new DefaultHttpClient(App.httpParameters);
			
			HttpPost httppost = new HttpPost(App.SERVICE_URI+"/"+sc);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			
			httppost.setEntity(se);
			response = App.httpClient.execute(httppost);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * GET counterpart of SendPostRequest. sc carries the whole path, with any parameters already
	 * joined by slashes, such as "GetComments/" followed by an id. No body is sent, though the
	 * Content-type header is still set, and null is returned when building or executing the
	 * request throws.
	 */
	public static HttpResponse SendGetRequest(String sc)
	{
		HttpResponse response=null;
		try{
			App.httpClient = new DefaultHttpClient(App.httpParameters);
			
			HttpGet httpget = new HttpGet(App.SERVICE_URI+"/"+sc);
			httpget.setHeader("Accept", "application/json");
			httpget.setHeader("Content-type", "application/json");

			response = App.httpClient.execute(httpget);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Returns true only when the body is exactly the text "true", with no surrounding whitespace
	 * or quotes. Every failure, including a null resp, ends in the empty catch and gives false.
	 */
	public static boolean positiveResponse(HttpResponse resp)
	{
		boolean ret = false;
		try
		{
			HttpEntity entity = resp.getEntity();
			
			InputStreamReader reader = null;
			char[] buffer = null;
			InputStream inputStream = null;
					
			// getContentLength returns a long that is cast to int here for the buffer size. When
			// the length is unknown it is -1, so the allocation throws and the method reports
			// false.
			buffer = new char[(int)entity.getContentLength()];
			inputStream = entity.getContent();
			reader = new InputStreamReader(inputStream);
			reader.read(buffer);
			inputStream.close();
			String r=new String(buffer);
			// The comparison is exact, so a reply such as "true" followed by a newline, or "true"
			// wrapped in JSON quotes, counts as negative.
			if (r.equals("true"))
				ret=true;
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * Reads the whole body as UTF-8, line by line, and appends a newline after every line,
	 * including the last. A one-line reply of 42 therefore comes back as 42 followed by "\n",
	 * which is why PostComment trims before parsing. Returns an empty string on any failure,
	 * including a null resp, because getEntity then throws.
	 */
	public static String ResponseToString(HttpResponse resp)
	{
		String ret="";
		try
		{
			HttpEntity entity = resp.getEntity();
			BufferedReader reader= null;
		    StringBuilder stringBuilder = new StringBuilder();
		 
		    // UTF-8 is fixed here whatever charset the response may declare.
		    reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
		    String line = null;
		    while ((line = reader.readLine()) != null)
		    {
		        stringBuilder.append(line + "\n");
		    }
		    ret=stringBuilder.toString();
		}
		catch(Exception e)
		{
			ret="";
		}
		
		return ret;
	}
	
	/**
	 * Builds the JSON form of one local track for display, with parallel arrays of its POI link
	 * rows and POI details, and each POI's parameter ids. fPath is put in front of every POI icon
	 * name except the default one. When App.culture is not "pl", name, description and city are
	 * replaced by the matching TrackLocale and PoiLocale rows where they exist. Returns an empty
	 * JSONObject when the track is missing or any step throws.
	 */
	public static JSONObject GetTrack(Long id, String fPath)
	{
		// All six cursors are declared outside the try, so the finally block can close whatever is
		// still open after an early return or an exception.
		Cursor tracks=null, ltrack = null, tpoi = null, lpoi = null, poistrack = null, parameters = null;
		try
		{
			// The Long id is bound as a query argument, so it is passed as its decimal string.
			tracks = App.myDbHelper.getOpenedDb().query("Track", null, "_id = ?", new String[]{String.valueOf(id)},null, null, null);
			JSONObject tr = new JSONObject();
			// A missing track yields an empty object rather than null, so callers cannot tell it
			// apart from the empty object the catch returns on failure.
			if (tracks.getCount() == 0)
			{
				return tr;
			}
			else
			{
				tracks.moveToFirst();
				tr = new JSONObject();
				tr.put("_id", id);
				tr.put("name", tracks.getString(tracks.getColumnIndex("name")));
				tr.put("length", tracks.getInt(tracks.getColumnIndex("length")));
				tr.put("desc", tracks.getString(tracks.getColumnIndex("description")));
				// The ordered column is stored as text: any casing of "true" maps to JSON true and
				// every other value to false. A null column makes toUpperCase throw, so the whole
				// method then returns an empty object.
				if (tracks.getString(tracks.getColumnIndex("ordered")).toUpperCase().equals("TRUE"))
				{
					tr.put("ordered", true);
				}
				else
				{
					tr.put("ordered",false);
				}
				tr.put("owner", tracks.getString(tracks.getColumnIndex("owner")));
				tr.put("sourceId", tracks.getLong(tracks.getColumnIndex("sourceId")));
				tr.put("city", tracks.getString(tracks.getColumnIndex("city")));
				// This second put of "length" replaces the integer stored earlier with the double
				// value of the same column.
				tr.put("length", tracks.getDouble(tracks.getColumnIndex("length")));
				tr.put("time", tracks.getInt(tracks.getColumnIndex("time")));
				tr.put("icon", tracks.getString(tracks.getColumnIndex("icon")));
				// For culture "pl" the Track columns are used as they are; for any other culture a
				// translated row is looked up, and the Track values stay whenever none exists.
				if(!App.culture.equals("pl"))
				{
					 ltrack = App.myDbHelper.getOpenedDb().query("TrackLocale", null, "trackId = ? and locale = ?", new String[]{String.valueOf(id), App.culture},null, null, null);
		             if (ltrack.getCount() > 0)
		             {
		            	 ltrack.moveToFirst();
		            	 tr.put("name", ltrack.getString(ltrack.getColumnIndex("name")));
		            	 tr.put("desc", ltrack.getString(ltrack.getColumnIndex("desc")));
		            	 tr.put("city", ltrack.getString(ltrack.getColumnIndex("city")));
		             }
		             ltrack.close();
				}
		             JSONArray poiTrack = new JSONArray();
		             JSONArray pois = new JSONArray();
						
		             // Ten colour strings are defined, but every POI below gets colors[1] whatever
		             // its position.
		             String[] colors = new String[]{"#ff0000","#00ff00","#0000ff","#ff00ff","#ffff00","#ffa500","#c0c0c0","#00ffff","#ffffff","#800080"};

		             poistrack = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[]{String.valueOf(id)},null, null, null);
						
		             while (poistrack.moveToNext())
		             {
							JSONObject poit = new JSONObject();

							poit.put("desc", poistrack.getString(poistrack.getColumnIndex("description")));
							poit.put("orderNr", poistrack.getInt(poistrack.getColumnIndex("orderNumber")));
							
							// moveToFirst is not checked, so a link row pointing at a missing POI
							// makes the column reads throw, and the whole track comes back as an
							// empty object.
							tpoi = App.myDbHelper.getOpenedDb().query("POI", null, "_id = ?", new String[]{String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId")))},null, null, null);
							tpoi.moveToFirst();
							
							// A POI that has never been uploaded has a null sourceId and is named
							// by its negated local _id, so local _id 15 becomes poiId -15. This is
							// the same rule SaveTrack uses, which lets a negative id mark a
							// local-only POI.
							if (tpoi.isNull(tpoi.getColumnIndex("sourceId")))
							{
								poit.put("poiId", -tpoi.getLong(tpoi.getColumnIndex("_id")));
							}
							else
							{
								poit.put("poiId", tpoi.getLong(tpoi.getColumnIndex("sourceId")));
							}
							
							poiTrack.put(poit);
							
							JSONObject poi=new JSONObject();
			                poi.put("_id", tpoi.getLong(tpoi.getColumnIndex("_id")));
							poi.put("sourceId", tpoi.getLong(tpoi.getColumnIndex("sourceId")));
							poi.put("name", tpoi.getString(tpoi.getColumnIndex("name")));
							poi.put("latitude", tpoi.getDouble(tpoi.getColumnIndex("latitude")));
							poi.put("longitude", tpoi.getDouble(tpoi.getColumnIndex("longitude")));
			                poi.put("altitude", tpoi.getDouble(tpoi.getColumnIndex("altitude")));
			                poi.put("price", tpoi.getDouble(tpoi.getColumnIndex("price")));
			                poi.put("rating",-1);
			                poi.put("desc", tpoi.getString(tpoi.getColumnIndex("description")));
			                poi.put("mainTemplate", tpoi.getString(tpoi.getColumnIndex("mainTemplate")));
			                poi.put("fullTemplate", tpoi.getString(tpoi.getColumnIndex("fullTemplate")));
			                poi.put("expirationDate", tpoi.getString(tpoi.getColumnIndex("expirationDate")));
			                poi.put("couponId", tpoi.getInt(tpoi.getColumnIndex("couponId")));
			                poi.put("color", colors[1]);
			                // An empty icon name or the default name gives plain
			                // "default_photo.png" without fPath. Any other name is appended to
			                // fPath, so fPath "/files/" and icon "p12.jpg" give "/files/p12.jpg".
			                // A null icon column throws at isEmpty.
			                if (tpoi.getString(tpoi.getColumnIndex("icon")).isEmpty() || tpoi.getString(tpoi.getColumnIndex("icon")).equals("default_photo.png"))
			                {
			                    poi.put("icon","default_photo.png");
			                }
			                else
			                {
			                    poi.put("icon",fPath+tpoi.getString(tpoi.getColumnIndex("icon")));
			                }
			                poi.put("video", tpoi.getString(tpoi.getColumnIndex("video")));

			                if(!App.culture.equals("pl"))
			                {
			                	lpoi = App.myDbHelper.getOpenedDb().query("PoiLocale", null, "poiId = ? and locale = ?", new String[]{String.valueOf(tpoi.getLong(tpoi.getColumnIndex("_id"))), App.culture},null, null, null);
			                	if (lpoi.getCount() > 0)
					             {
			                		lpoi.moveToFirst();
			                		poi.put("name", lpoi.getString(lpoi.getColumnIndex("name")));
			                        // The locale row's shortdesc feeds desc and its desc replaces
			                        // mainTemplate, so in other cultures both texts come from
			                        // PoiLocale. city is only added to the POI object on this
			                        // path.
			                        poi.put("desc", lpoi.getString(lpoi.getColumnIndex("shortdesc")));
			                        poi.put("mainTemplate", lpoi.getString(lpoi.getColumnIndex("desc")));
			                        poi.put("city",lpoi.getString(lpoi.getColumnIndex("city")));
					             }
			                	lpoi.close();
			                }
			                JSONArray params = new JSONArray();
			                		
			                // Parameter ids are collected in table order as plain integers and
			                // stored under "params".
			                parameters = App.myDbHelper.getOpenedDb().query("POI_Params", null, "poiId = ?", new String[]{String.valueOf(tpoi.getLong(tpoi.getColumnIndex("_id")))},null, null, null);
							while (parameters.moveToNext())
							{
								params.put(parameters.getInt(parameters.getColumnIndex("paramId")));
							}
			                poi.put("params", params);
			                pois.put(poi);
			                // Both per-POI cursors are closed on every pass because tpoi and
			                // parameters are reassigned on the next iteration; otherwise only the
			                // last ones would reach the finally block.
			                tpoi.close();
			                parameters.close();
		             }
		             poistrack.close();
		             // The two arrays stay parallel: entry k of poiTrack and entry k of pois both
		             // come from the k-th POI_Track row read above.
		             tr.put("poiTrack", poiTrack);
		             tr.put("pois",pois);
			}
			return tr;
		}
		catch (Exception ex)
		{
			return new JSONObject();
		}
		finally
		{
			if (tracks!=null)
				tracks.close();
			if (ltrack!=null)
				ltrack.close();
			if (tpoi!=null)
				tpoi.close();
			if (lpoi!=null)
				lpoi.close();
			if (poistrack!=null)
				poistrack.close();
			if (parameters!=null)
				parameters.close();
		}
	}
	
	/**
	 * Uploads the local track whose _id is id, with all its POIs, to the SaveTrack endpoint, then
	 * stores the server ids that come back in sourceId. Icons are sent inline as Base64 read from
	 * the private files. Returns true when the track does not exist, when the server answers 200
	 * with an empty array, or once the ids are stored; returns false for any other status and for
	 * any exception.
	 */
	public static boolean SaveTrack(String id, String owner)
	{
		Cursor tracks=null, tpoi = null, poistrack = null, parameters = null;

		try
		{
			// id is the local _id passed as text and is used directly as the query argument.
			tracks = App.myDbHelper.getOpenedDb().query("Track", null, "_id = ?", new String[]{id},null, null, null);
			if (tracks.getCount() == 0)
			{
				return true;
			}
			tracks.moveToFirst();
			JSONObject tr = new JSONObject();
			tr.put("name", tracks.getString(tracks.getColumnIndex("name")));
			tr.put("length", tracks.getDouble(tracks.getColumnIndex("length")));
			tr.put("desc", tracks.getString(tracks.getColumnIndex("description")));
			tr.put("time", tracks.getInt(tracks.getColumnIndex("time")));
			tr.put("city", tracks.getString(tracks.getColumnIndex("city")));
			// The icon is sent as the Base64 text of the stored file, or as an empty string when
			// the file cannot be read.
			tr.put("icon", ConvertImgToBase64Str(tracks.getString(tracks.getColumnIndex("icon"))));
			if (tracks.getString(tracks.getColumnIndex("ordered")).toUpperCase().equals("TRUE"))
			{
				tr.put("ordered", true);
			}
			else
			{
				tr.put("ordered",false);
			}
			// An empty owner is put as null, and org.json removes a key whose value is null, so
			// the JSON sent then has no owner field at all.
			if ("".equals(owner))
			{
				tr.put("owner", null);
			}
			else
			{
				tr.put("owner", owner);
			}
			// A track not yet on the server is sent with id equal to its negated local _id, so _id
			// 7 becomes -7. The sign is read again after the reply to decide whether the first
			// returned pair belongs to the track.
			if (tracks.isNull(tracks.getColumnIndex("sourceId")))
			{
				tr.put("id", -tracks.getLong(tracks.getColumnIndex("_id")));
			}
			else
			{
				tr.put("id", tracks.getLong(tracks.getColumnIndex("sourceId")));
			}
				
			JSONArray poiTrack = new JSONArray();
			JSONArray pois = new JSONArray();

			// Link rows are read in table order, not sorted by orderNumber; each one carries its
			// own orderNr to the server.
			poistrack = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[]{id},null, null, null);

	        while (poistrack.moveToNext())
			{
				JSONObject poit = new JSONObject();

				poit.put("desc", poistrack.getString(poistrack.getColumnIndex("description")));
				poit.put("orderNr", poistrack.getInt(poistrack.getColumnIndex("orderNumber")));

				tpoi = App.myDbHelper.getOpenedDb().query("POI", null, "_id = ?", new String[]{String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId")))},null, null, null);
				tpoi.moveToFirst();

				if (tpoi.isNull(tpoi.getColumnIndex("sourceId")))
				{
					poit.put("poiId",-tpoi.getLong(tpoi.getColumnIndex("_id")));
				}
				else
				{
					poit.put("poiId", tpoi.getLong(tpoi.getColumnIndex("sourceId")));
				}

				poiTrack.put(poit);
				
				// Unlike GetTrack, the POI object sent here uses the negated-id rule for its own
				// id and leaves out the local _id, so the server sees only server ids or negative
				// local ones.
				JSONObject poi=new JSONObject();
				
				if (tpoi.isNull(tpoi.getColumnIndex("sourceId")))
				{
					poi.put("id", -tpoi.getLong(tpoi.getColumnIndex("_id")));
				}
				else
				{
					poi.put("id", tpoi.getLong(tpoi.getColumnIndex("sourceId")));
				}

				poi.put("name", tpoi.getString(tpoi.getColumnIndex("name")));
				poi.put("latitude", tpoi.getDouble(tpoi.getColumnIndex("latitude")));
				poi.put("longitude", tpoi.getDouble(tpoi.getColumnIndex("longitude")));
				poi.put("altitude", tpoi.getDouble(tpoi.getColumnIndex("altitude")));
				poi.put("price", tpoi.getDouble(tpoi.getColumnIndex("price")));
				poi.put("rating",-1);
				poi.put("desc", tpoi.getString(tpoi.getColumnIndex("description")));
				poi.put("mainTemplate", tpoi.getString(tpoi.getColumnIndex("mainTemplate")));
				poi.put("fullTemplate", tpoi.getString(tpoi.getColumnIndex("fullTemplate")));
				poi.put("expirationDate", tpoi.getString(tpoi.getColumnIndex("expirationDate")));
				// couponId and category are always sent as -1 and an empty string, whatever the
				// POI row holds.
				poi.put("icon",ConvertImgToBase64Str(tpoi.getString(tpoi.getColumnIndex("icon"))));
				poi.put("couponId",-1);
				poi.put("category","");
				
				JSONArray params=new JSONArray();
				
				parameters = App.myDbHelper.getOpenedDb().query("POI_Params", null, "poiId = ?", new String[]{String.valueOf(tpoi.getLong(tpoi.getColumnIndex("_id")))},null, null, null);
				while (parameters.moveToNext())
				{
					params.put(parameters.getInt(parameters.getColumnIndex("paramId")));
				}
				poi.put("params", params);

                pois.put(poi);
                // Closed at the end of each pass because the next iteration reassigns both
                // cursors.
                tpoi.close();
                parameters.close();
			}
			tr.put("poiTrack", poiTrack);
			tr.put("pois",pois);

			// A null response makes getStatusLine throw, and the catch turns that into false.
			HttpResponse response = SendPostRequest("SaveTrack", new StringEntity(tr.toString(), "UTF-8"));
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// The reply is a JSON array of objects with key and value: key is a local _id and
				// value is the server id now assigned to that row.
				JSONArray ca = new JSONArray(ResponseToString(response));

				Log.i("WebInvoke", ca.toString());
				
				// An empty array means no new ids were assigned, so there is no row to update.
				if (ca.length() == 0) return true;

				// s is the index of the first POI pair. When the track was new (negative id),
				// element 0 is taken as the track's pair and the loop starts at 1; otherwise every
				// pair is a POI. For example, the reply [{key 7, value 120}, {key 15, value 431}]
				// for track -7 sets Track 7's sourceId to 120 and POI 15's sourceId to 431.
				int s = 0;
				if (tr.getLong("id") < 0)
				{ //tr added to server
					JSONObject o = ca.getJSONObject(0);
					ContentValues cv=new ContentValues();
					cv.put("sourceId", o.getString("value"));
					// key is used as the local _id in the where clause exactly as it arrives in
					// the reply.
					App.myDbHelper.getOpenedDb().update("Track", cv, "_id = ?", new String[]{o.getString("key")});
					s=1;
				}
				for(int i = s;i<ca.length();i++)
				{ //POIs added to server
	               JSONObject o = ca.getJSONObject(i);
	               ContentValues cv=new ContentValues();
	               cv.put("sourceId", o.getString("value"));
	               App.myDbHelper.getOpenedDb().update("POI", cv,  "_id = ?", new String[]{o.getString("key")});
				}
			}
			else
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (tracks!=null)
				tracks.close();
			if (tpoi!=null)
				tpoi.close();
			if (poistrack!=null)
				poistrack.close();
			if (parameters!=null)
				parameters.close();
		}
	}
	
	
	/**
	 * Reads the named file from the app's private files directory in 1024-byte chunks and returns
	 * its bytes as Base64. Base64.DEFAULT breaks the output into lines, and the result is put into
	 * the JSON as it is. A missing or unreadable file returns an empty string rather than failing
	 * the upload.
	 */
	public static String ConvertImgToBase64Str(String fName)
	{
		String ret = "";

		try
		{
			FileInputStream fi = App.context.openFileInput(fName);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead=-1;
			while ((bytesRead = fi.read(buffer)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			fi.close();
			ret = Base64.encodeToString(bos.toByteArray(),Base64.DEFAULT);
		}
		catch(Exception e)
		{
			return "";
		}
		return ret;
	}
	
	/**
	 * Scales bm to exactly newWidth by newHeight without keeping the aspect ratio; note that
	 * height comes before width in the parameters. For example, a 400x300 bitmap with both targets
	 * at 200 gets scale factors 0.5 and about 0.667. The final false turns off filtering while
	 * scaling.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(
		bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}
	
	/**
	 * Downloads the image named iname as a Base64 text body and decodes it into a Bitmap. Returns
	 * null when the status is not 200, when the body is empty, when the bytes do not decode to an
	 * image, or when any step throws.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap GetIcon(String iname)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetIcon/"+iname);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				String r = ResponseToString(response);

				// ResponseToString added a newline after each line. Reading the text back line by
				// line and joining the lines without separators removes those newlines, so the
				// decoder gets one continuous Base64 string.
				InputStream rstream = new ByteArrayInputStream(r.getBytes());
				BufferedReader r2 = new BufferedReader(new InputStreamReader(rstream));

				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r2.readLine()) != null) {
					total.append(line);
				}
				rstream.close();
				r2.close();

				if (total.toString().length() > 0)
				{
					byte[] stream;
					stream = Base64.decode(total.toString(),Base64.DEFAULT);
					return BitmapFactory.decodeByteArray(stream, 0, stream.length);
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Checks the credentials with the service, URL-encoding each part as its own path segment.
	 * Returns 0 when the body is exactly "true", 1 for any other 200 reply and 2 for another
	 * status. Returns 3 when the request failed, including a null response from SendGetRequest,
	 * whose getStatusLine call then throws.
	 */
	public static int Login(String login, String pass)
	{
		HttpResponse response;
		try 
		{
			response = SendGetRequest("Login/"+Uri.encode(login)+"/"+Uri.encode(pass));
			if (response.getStatusLine().getStatusCode() == 200)
			{
				if(positiveResponse(response))
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}
			else
			{
				return 2;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * Unzips stream into the folder path under the app's files directory, after deleting the files
	 * already in it. Returns false when path resolves outside the files directory or an
	 * IOException occurs, and true otherwise. Entries that would land outside the target folder
	 * are skipped one at a time instead of failing the whole archive, and directory entries only
	 * create folders.
	 */
	@SuppressWarnings("resource")
	private static boolean unpackZip(String path, byte[] stream)
    {
        try
        {
            File dir = new File(App.context.getFilesDir()+File.separator+path);
            if (!isWithinDir(App.context.getFilesDir(), dir))
            {
                return false;
            }
	           // Only the folder's direct children are deleted. File.delete returns false for a
	           // non-empty subfolder, so its contents stay, and failures are ignored.
	           File[] entries = dir.listFiles();
	           if (entries != null)
	               for (int i = 0; i < entries.length; i++)
	               {
	            	   try
	                   {
	            		   entries[i].delete();
	            	   }
	            	   catch (Exception e)
	            	   {}
	               }

            // mkdirs runs after the clean-up so that the folder exists the first time an archive
            // is unpacked; it does nothing when the folder is already there.
            dir.mkdirs();

            InputStream is = new ByteArrayInputStream(stream);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();
                // The entry name is resolved against dir and canonicalised in isWithinDir, so
                // names containing ".." or absolute paths that end up outside dir are dropped.
                File fmd=new File(dir, filename);

                if (!isWithinDir(dir, fmd))
                {
                    zis.closeEntry();
                    continue;
                }

                // Files are written straight to fmd and no parent folders are created for them. A
                // file inside a folder that no earlier entry created therefore makes
                // FileOutputStream throw, and the whole unpack returns false.
                if (ze.isDirectory())
                {
                	fmd.mkdirs();
                    continue;
                }

                // A file that already has this name is overwritten.
                FileOutputStream fout = new FileOutputStream(fmd);

                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * Resolves both paths with getCanonicalPath, which removes "." and ".." parts and follows
	 * symbolic links. f is accepted only if it equals base or starts with base plus a separator;
	 * the separator check keeps a sibling such as /files2 from passing for /files.
	 */
	private static boolean isWithinDir(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = f.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Posts a new comment for POI pid and copies it into the local Comment table under the id the
	 * server returns. The stored date is the device's current local time in yyyy/MM/dd HH:mm.ss
	 * form, with a dot before the seconds. Returns false on a non-200 status, a reply of -1, a
	 * non-numeric reply or any other failure.
	 */
	public static boolean PostComment(int pid, String user, String text)
	{
		try
		{
			JSONObject call = new JSONObject();

			JSONObject co = new JSONObject();
			co.put("id", pid);
			co.put("username", user);
			co.put("text", text);
			// date is sent empty; no date from the server is read back.
			co.put("date", "");

			call.put("c", co);
			
			HttpResponse response = SendPostRequest("PostComment", new StringEntity(call.toString(), "UTF-8"));
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// ResponseToString leaves a trailing newline, so the reply must be trimmed before
				// Integer.valueOf; "57" followed by a newline becomes 57.
				int resp=Integer.valueOf(ResponseToString(response).trim());
				if (resp == -1)
				{
					return false;
				}
				else
				{
					ContentValues cv=new ContentValues();
					cv.put("_id", resp);
					cv.put("poiId", pid);
					cv.put("username", user);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm.ss");
					String currentDateandTime = sdf.format(new Date());
					cv.put("date", currentDateandTime);
					cv.put("text", text);
					
					// Any row that already holds this id is deleted first, so the insert cannot
					// clash on _id.
					App.myDbHelper.getOpenedDb().delete("Comment", "_id = ?", new String[]{String.valueOf(resp)});
					App.myDbHelper.getOpenedDb().insert("Comment", null, cv);
					
					return true;
				}
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * AsyncTask.publishProgress is protected, so the static helpers here cannot call it on a task
	 * passed in from outside. This subclass adds a package-visible PublishProgress that forwards
	 * the values, and every helper that reports progress takes a task of this type.
	 */
	public static abstract class AsyncTaskP<Params,Progress,Result> extends AsyncTask<Params,Progress,Result>
	{
		/**
		 * Forwards the values unchanged; the helpers pass either a one-element percent array or a
		 * percent paired with 100.
		 */
		void PublishProgress(Progress[] values)
		{
			publishProgress(values);
		}
	}
	
	/**
	 * Streaming version of ResponseToString that reads 256 characters at a time and reports the
	 * percent done through at after each chunk. It returns an empty string when the task is
	 * cancelled or reading fails. The percent is round(sum / length * 100), so with a 2048-byte
	 * body it publishes 25 after 512 characters. No progress is published for a zero content
	 * length, and unlike the other overload, line breaks are kept exactly as received.
	 */
	public static String ResponseToString(HttpResponse resp, AsyncTaskP<?,Integer,?> at)
	{
		String ret="";
		try
		{
			HttpEntity entity = resp.getEntity();
			BufferedReader reader= null;
		    StringBuilder stringBuilder = new StringBuilder();

		    long len=entity.getContentLength();
		    double lend = (double) len;
		    double sum = 0;
		    
		    reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
		    
		    int numBytesRead;
		    char[] buf = new char[256];
		    do
		    {
		    	numBytesRead=reader.read(buf);
		    	if (numBytesRead>0)
		    	{
		    		stringBuilder.append(buf,0,numBytesRead);
		    		sum += (double) numBytesRead;
		    		// Cancellation is checked only after a chunk has been read, so a read that
		    		// blocks is not interrupted.
		    		if(at.isCancelled())
		    		{
		    			return "";
		    		}
		    		// For example, 511 characters of 2048 give 24.95, which Math.round turns into
		    		// 25 before the int cast.
		    		if(lend!=0)
		    			at.PublishProgress(new Integer[] { (int) (Math.round(sum/lend*100)) });
		    	}
		    }while(numBytesRead>-1);
		    ret=stringBuilder.toString();
		}
		catch(Exception e)
		{
			ret="";
		}
		
		return ret;
	}
	
	/**
	 * Asks the service for localized guide cities and partners, sending the server ids of local
	 * tracks owned by "AGM" or "PARTNER". For cultures other than "pl", a track is listed only if
	 * it has a TrackLocale row in that culture. Returns the parsed object, or null on a null
	 * response, a non-200 status or any exception.
	 */
	public static JSONObject GetCitiesAndPartners(AsyncTaskP<?,Integer,?> at)
	{
		JSONObject cl=null;
		try
		{
			JSONArray l = new JSONArray();
			Cursor tracks = App.myDbHelper.getOpenedDb().query("Track", new String[]{"sourceId", "_id"}, "owner = 'AGM' or owner = 'PARTNER'", null, null, null, null);
			while(tracks.moveToNext())
	            {
	                if(!App.culture.equals("pl"))
	                {
	                   // tracks.getInt(1) is the local _id and getInt(0) the sourceId, matching
	                   // the projection order. Only the existence of the translated row matters
	                   // here; its columns are not read.
	                   Cursor ltrack = App.myDbHelper.getOpenedDb().query("TrackLocale", null, "trackId = ? and locale = ?", new String[]{String.valueOf(tracks.getInt(1)), App.culture},null, null, null);
						
	                   if (ltrack.getCount() > 0){
	                       l.put(tracks.getInt(0));
	                   }
	                   ltrack.close();
	               }else{
	                   l.put(tracks.getInt(0));
	               }

	           }
				
	           tracks.close();
			
			JSONObject o=new JSONObject();
			o.put("locale", App.culture);
			o.put("l",l);
			HttpResponse response = SendPostRequest("GetGuideCitiesAndPartnersLocalized", new StringEntity(o.toString(),"UTF-8"));
			// A null response is checked explicitly here, so a failed request returns null without
			// going through the exception path.
			if (response == null) return null;
			if (response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
				cl=new JSONObject(r);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return cl;
	}
	
	/**
	 * Sends the server ids of every local "AGM" track as a bare JSON array and returns the city
	 * array from the reply. Returns null on a null response, a non-200 status or any failure; the
	 * culture is not sent on this call.
	 */
	public static JSONArray GetAllCities(AsyncTaskP<?,Integer,?> at)
	{
		JSONArray cl=null;
		try
		{
			
			JSONArray l = new JSONArray();
			Cursor tracks = App.myDbHelper.getOpenedDb().query("Track", new String[]{"sourceId"}, "owner = 'AGM'", null, null, null, null);
			while(tracks.moveToNext())
	        {
	            l.put(tracks.getInt(0));
	        }
				
	        tracks.close();
			
			HttpResponse response = SendPostRequest("GetGuideCities",new StringEntity(l.toString(),"UTF-8"));
			if (response == null) return null;
			if (response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
				cl=new JSONArray(r);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return cl;
	}
	
	/**
	 * Requests localized guide cities, sending the culture with an id list l that is always empty.
	 * Returns the reply array, or null on a null response, a non-200 status or a failure.
	 */
	public static JSONArray GetAutomatorCities(AsyncTaskP<?,Integer,?> at)
	{
		JSONArray cl=null;
		try
		{
			JSONArray l = new JSONArray();
			JSONObject o=new JSONObject();
			o.put("locale", App.culture);
			o.put("l",l);
			HttpResponse response = SendPostRequest("GetGuideCitiesLocalized", new StringEntity(o.toString(),"UTF-8"));
			if (response == null) return null;
			if (response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
                cl=new JSONArray(r);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return cl;
	}
	
	/**
	 * Asks for the guide list of one city and owner, sending the server ids of matching local
	 * tracks under "owned". When owner equals App.Login, the local rows are looked up under
	 * "OWNED", the value ImportTrack stores for the user's own tracks, but the request still
	 * carries the login itself. Tracks are filtered by TrackLocale for cultures other than "pl" as
	 * in GetCitiesAndPartners. Returns null on any failure.
	 */
	public static JSONArray GetTrackList(String city, String owner, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			JSONObject gl = new JSONObject();
			gl.put("city", city);
			String o=owner;
            if(owner.equals(App.Login))
            {
                o="OWNED";
            }
            gl.put("owner", owner);
            JSONArray l = new JSONArray();
			
			Cursor tracks = App.myDbHelper.getOpenedDb().query("Track", new String[]{"sourceId", "_id"}, "owner = ?", new String[]{o}, null, null, null);
			while(tracks.moveToNext())
            {
                if(!App.culture.equals("pl"))
                {
                   Cursor ltrack = App.myDbHelper.getOpenedDb().query("TrackLocale", null, "trackId = ? and locale = ?", new String[]{String.valueOf(tracks.getInt(1)), App.culture},null, null, null);
						
                   if (ltrack.getCount() > 0){
                       l.put(tracks.getInt(0));
                   }
                   ltrack.close();
               }else{
                   l.put(tracks.getInt(0));
               }

           }
           gl.put("owned", l);

           tracks.close();
						
           JSONObject ob = new JSONObject();
           ob.put("locale", App.culture);
           ob.put("gl", gl);
			
           HttpResponse response = SendPostRequest("GetGuideListLocalized", new StringEntity(ob.toString(),"UTF-8"));
           if (response == null) return null;
           if (response.getStatusLine().getStatusCode() == 200)
		   {
			   String r=ResponseToString(response, at);
			   return new JSONArray(r);
		   }
		}
        catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Sends each local "AGM" track as a key/value pair of its server id and its lastUpdate text,
	 * and returns the reply array. Returns null on a null response, a non-200 status or an
	 * exception.
	 */
	public static JSONArray GetUpdatesList(AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			JSONArray l = new JSONArray();
			
			Cursor tracks = App.myDbHelper.getOpenedDb().query("Track", new String[]{"sourceId", "lastUpdate"}, "owner = 'AGM'", null, null, null, null);
			while(tracks.moveToNext())
            {
				JSONObject t=new JSONObject();
				t.put("key", tracks.getInt(0));
				t.put("value", tracks.getString(1));
				l.put(t);
            }
           tracks.close();
			
           HttpResponse response = SendPostRequest("GetUpdatesList",new StringEntity(l.toString(),"UTF-8"));
           if (response == null) return null;
           if (response.getStatusLine().getStatusCode() == 200)
		   {
			   String r=ResponseToString(response, at);
			   return new JSONArray(r);
		   }
		}
        catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Downloads the POI set named by upd and writes each POI into the local tables, updating the
	 * row with the same sourceId or inserting a new one. Progress starts at 0 and then moves to
	 * round((i+1)/n*100) after each POI, so 4 POIs publish 25, 50, 75 and 100. Returns true when
	 * every POI was stored. A failure partway returns false but keeps the rows already written,
	 * because no transaction surrounds the loop.
	 */
	public static boolean SyncCommPois(String upd, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
		Cursor cpoi = null;
		HttpResponse response = SendGetRequest("SyncCommPoisNew/"+upd);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				String r=ResponseToString(response, at);
				JSONArray list = new JSONArray(r);

				// Each progress update carries the percent followed by the constant 100.
				at.PublishProgress(new Integer[] { 0,100 });
				
				try
				{
					// One millisecond timestamp is taken before the loop, so every POI from this
					// sync gets the same lastUpdate.
					String time=String.valueOf(System.currentTimeMillis());

					for(int i=0;i<list.length();i++)
					{
						JSONObject poi = list.getJSONObject(i);			
						ContentValues cv=new ContentValues();
						cv.put("name", poi.getString("name"));
						cv.put("description", poi.getString("desc"));
						cv.put("lastUpdate", time);
						cv.put("latitude", poi.getDouble("latitude"));
						cv.put("longitude", poi.getDouble("longitude"));
						cv.put("altitude", poi.getDouble("altitude"));
						cv.put("price", poi.getDouble("price"));
						cv.put("icon", poi.getString("icon"));
						//Part of code for icon
						if (!poi.getString("icon").equals("") && poi.getString("iconData").length()>0)
						{
							// Icon bytes arrive as Base64 in iconData. They are decoded, scaled to
							// 200x200 and saved as JPEG at quality 60 under the icon name in the
							// private files. Bad image data is skipped silently, and the row keeps
							// the icon name either way.
							try
							{
    							byte[] stream;
    							stream = Base64.decode(poi.getString("iconData"),Base64.DEFAULT);
    							Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
    							if (mBitmap != null)
    							{
    								FileOutputStream out = App.context.openFileOutput(poi.getString("icon"),Context.MODE_PRIVATE);
    								mBitmap=getResizedBitmap(mBitmap,200,200);
    								mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
    								out.close();
    	                        }
							}
							catch(Exception e)
							{}
						}
						// Only the part before the first space is stored, and whatever follows it
						// is dropped. An empty value leaves the column out of cv, so an updated
						// row keeps its earlier expirationDate.
						if (!poi.getString("expirationDate").equals(""))
						{
							String ed = poi.getString("expirationDate").split(" ")[0];
	                        cv.put("expirationDate", ed);
						}						
						//Part of code for coupon
						cv.put("couponId", poi.getString("couponId"));
						// Any couponId other than "-1" must come with couponData. The Coupon row
						// with that id is replaced, and a decodable image is saved as coupon plus
						// the id plus ".jpg"; otherwise image stays empty. couponId is stored on
						// the POI in both cases.
						if (!poi.getString("couponId").equals("-1"))
						{
							String id = poi.getString("couponId");
							
							JSONObject c = poi.getJSONObject("couponData");
							ContentValues cvc=new ContentValues();
							cvc.put("image", "");
							cvc.put("_id", id);
							
							if (c.getString("image").length()>0)
							{
								byte[] stream;
								stream = Base64.decode(c.getString("image"),Base64.DEFAULT);
								Bitmap b =  BitmapFactory.decodeByteArray(stream, 0, stream.length);
								
								if (b != null)
								{
									FileOutputStream out = App.context.openFileOutput("coupon"+id+".jpg",Context.MODE_PRIVATE);
									b.compress(Bitmap.CompressFormat.JPEG, 60, out);
									out.close();
									cvc.put("image", "coupon"+id+".jpg");
								}
							}
							cvc.put("text", c.getString("text"));
							App.myDbHelper.getOpenedDb().delete("Coupon", "_id = ?", new String[]{id});
							App.myDbHelper.getOpenedDb().insert("Coupon", null, cvc);
						}
						//Part of code for template
						cv.put("mainTemplate", poi.getString("mainTemplate"));
						// A template longer than two characters is treated as a Base64 zip. It is
						// unpacked into a folder named after the POI's server id, and that id is
						// stored as fullTemplate; a shorter value stores an empty fullTemplate.
						// The boolean returned by unpackZip is not checked.
						if (poi.getString("template").length()>2)
						{
							byte[] stream;
							stream = Base64.decode(poi.getString("template"),Base64.DEFAULT);
							
							unpackZip(poi.getString("id")+"/",stream);
							cv.put("fullTemplate", poi.getString("id"));
						}
						else
						{
							cv.put("fullTemplate", "");
						}
						cv.put("sourceId", poi.getString("id"));
						cv.put("video", poi.getString("video"));
						// The POI row is matched by server id. An existing row is updated and
						// keeps its local _id; otherwise a new row is inserted and insert returns
						// the new _id. Either way poi["_id"] then holds the local id used by the
						// locale and parameter rows below.
						cpoi = App.myDbHelper.getOpenedDb().query("POI", null, "sourceId = ?", new String[]{poi.getString("id")},null, null, null);
						if (cpoi.moveToNext())
						{
							App.myDbHelper.getOpenedDb().update("POI", cv, "sourceId = ?", new String[]{poi.getString("id")});
							poi.put("_id", cpoi.getLong(cpoi.getColumnIndex("_id")));
						}
						else
						{
							poi.put("_id",App.myDbHelper.getOpenedDb().insert("POI", "_id", cv));
						}
						if (cpoi!=null)
                            cpoi.close();
						
						// PoiLocale and POI_Params rows for this POI are deleted and rebuilt from
						// the reply, so translations or parameters that the server no longer lists
						// disappear locally too.
						App.myDbHelper.getOpenedDb().delete("PoiLocale", "poiId = ?", new String[]{poi.getString("_id")});
						JSONArray plocales = poi.getJSONArray("locales");
						for (int pi=0; pi<plocales.length();pi++)
						{
							JSONObject pl = plocales.getJSONObject(pi);
							ContentValues lcv=new ContentValues();
							// The long _id stored in poi is read back as text and parsed with
							// Integer.valueOf, so it must fit in an int or the loop throws and the
							// sync returns false.
							lcv.put("poiId", Integer.valueOf(poi.getString("_id")));
							lcv.put("locale", pl.getString("Locale"));
							lcv.put("name", pl.getString("Name"));
							lcv.put("desc", pl.getString("Desc"));
							lcv.put("shortdesc", pl.getString("Shortdesc"));
							lcv.put("city", pl.getString("City"));
							App.myDbHelper.getOpenedDb().insert("PoiLocale", "_id", lcv);
						}
						
						App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
						for (int j=0; j<poi.getJSONArray("params").length();j++)
						{
							ContentValues cv1=new ContentValues();
							cv1.put("poiId",  poi.getLong("_id"));
							cv1.put("paramId", poi.getJSONArray("params").getInt(j));
							App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv1);
						}
						// The added 0.0 forces floating-point division; with integer division
						// every step before the last would publish 0.
						at.PublishProgress(new Integer[] { (int) (Math.round((i+1+0.0)/(list.length()+0.0)*100)),100 });
					}
					if (cpoi!=null)
	                    cpoi.close();
					return true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if (cpoi!=null)
                        cpoi.close();
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Refreshes every POI linked to the local track id. It sends the server ids of those POIs to
	 * the service and stores the reply the way SyncCommPois does, but also replaces each POI's
	 * comments and does not write expirationDate. Returns true when all POIs were stored; a
	 * failure midway returns false and keeps what was written.
	 */
	public static boolean SyncPois(String id, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			JSONArray l = new JSONArray();
			Cursor cpoi = null;
			
			// tpois.getInt(0) is the local poiId. Each one is mapped to its sourceId through a
			// separate query, and a POI whose row is missing is left out of the list.
			Cursor tpois = App.myDbHelper.getOpenedDb().query("POI_Track", new String[]{"poiId"}, "trackId = ?", new String[]{id},null, null, null);
			
			while(tpois.moveToNext())
			{
			   cpoi = App.myDbHelper.getOpenedDb().query("POI", new String[]{"sourceId"}, "_id = ?", new String[]{String.valueOf(tpois.getInt(0))},null, null, null);

			   if (cpoi.moveToNext())
				{
					l.put(cpoi.getLong(0));//get sourceId
				}
			   cpoi.close();
			}
			tpois.close();
			
			// The posted body is a bare JSON array of server ids, for example [120, 431].
			HttpResponse response = SendPostRequest("SyncPoisNew",new StringEntity(l.toString(),"UTF-8"));
			
			if(response.getStatusLine().getStatusCode() == 200)
			{
				String r=ResponseToString(response, at);
				JSONArray list = new JSONArray(r);
				at.PublishProgress(new Integer[] { 0,100 });
				
				try
				{
					String time=String.valueOf(System.currentTimeMillis());

					for(int i=0;i<list.length();i++)
					{

						JSONObject poi = list.getJSONObject(i);
						ContentValues cv=new ContentValues();
						cv.put("name", poi.getString("name"));
						cv.put("description", poi.getString("desc"));
						cv.put("lastUpdate", time);
						cv.put("latitude", poi.getDouble("latitude"));
						cv.put("longitude", poi.getDouble("longitude"));
						cv.put("altitude", poi.getDouble("altitude"));
						cv.put("price", poi.getDouble("price"));
						cv.put("icon", poi.getString("icon"));
						//Part of code for icon
						if (!poi.getString("icon").equals("") && poi.getString("iconData").length()>0)
						{
							try
							{
    							byte[] stream;
    							stream = Base64.decode(poi.getString("iconData"),Base64.DEFAULT);
    							Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
    							if (mBitmap != null)
    							{
    								FileOutputStream out = App.context.openFileOutput(poi.getString("icon"),Context.MODE_PRIVATE);
    								mBitmap=getResizedBitmap(mBitmap,200,200);
    								mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
    								out.close();
    							}
							}
							catch(Exception e)
							{}
						}
						//Part of code for coupon
						cv.put("couponId", poi.getString("couponId"));

						if (!poi.getString("couponId").equals("-1"))
						{
							String cid = poi.getString("couponId");
							
							JSONObject c = poi.getJSONObject("couponData");
							ContentValues cvc=new ContentValues();
							cvc.put("image", "");
							cvc.put("_id", cid);
							
							if (c.getString("image").length()>0)
							{
								byte[] stream = Base64.decode(c.getString("image"),Base64.DEFAULT);
								Bitmap b =  BitmapFactory.decodeByteArray(stream, 0, stream.length);
								
								if (b != null)
								{
									FileOutputStream out = App.context.openFileOutput("coupon"+cid+".jpg",Context.MODE_PRIVATE);
									b.compress(Bitmap.CompressFormat.JPEG, 60, out);
									out.close();
									cvc.put("image", "coupon"+cid+".jpg");
								}
							}
							cvc.put("text", c.getString("text"));
							App.myDbHelper.getOpenedDb().delete("Coupon", "_id = ?", new String[]{cid});
							App.myDbHelper.getOpenedDb().insert("Coupon", null, cvc);
						}
						//Part of code for template
						
						if (poi.getString("template").length()>2)
						{
							byte[] stream;
							stream = Base64.decode(poi.getString("template"),Base64.DEFAULT);
							
							unpackZip(poi.getString("id")+"/",stream);
							cv.put("fullTemplate", poi.getString("id"));
						}
						else
						{
							cv.put("fullTemplate", "");
						}
						cv.put("mainTemplate", poi.getString("mainTemplate"));
						cv.put("sourceId", poi.getString("id"));
						
						JSONArray comments = poi.getJSONArray("comments");
						
						// Comment rows are keyed by the POI's server id string, not by its local
						// _id. The old set is deleted and replaced by the comments in the reply.
						App.myDbHelper.getOpenedDb().delete("Comment","poiId = ?",new String[] {poi.getString("id")});
						
						for(int ci = 0; ci < comments.length(); ci++)
						{	
							JSONObject c = comments.getJSONObject(ci);
							ContentValues cvc=new ContentValues();
							cvc.put("_id", c.getInt("id"));
							cvc.put("poiId", Integer.valueOf(poi.getString("id")));
							cvc.put("username", c.getString("username"));
							cvc.put("date", c.getString("date"));
							cvc.put("text", c.getString("text"));
							App.myDbHelper.getOpenedDb().insert("Comment", null, cvc);
						}
						
						cv.put("video", poi.getString("video"));
						cpoi = App.myDbHelper.getOpenedDb().query("POI", null, "sourceId = ?", new String[]{poi.getString("id")},null, null, null);
						if (cpoi.moveToNext())
						{
							App.myDbHelper.getOpenedDb().update("POI", cv, "sourceId = ?", new String[]{poi.getString("id")});
							poi.put("_id", cpoi.getLong(cpoi.getColumnIndex("_id")));
						}
						else
						{
							poi.put("_id",App.myDbHelper.getOpenedDb().insert("POI", "_id", cv));
						}
						cpoi.close();
						
						App.myDbHelper.getOpenedDb().delete("PoiLocale", "poiId = ?", new String[]{poi.getString("_id")});
						JSONArray plocales = poi.getJSONArray("locales");
						for (int pi=0; pi<plocales.length();pi++)
						{
							JSONObject pl = plocales.getJSONObject(pi);
							ContentValues lcv=new ContentValues();
							lcv.put("poiId", Integer.valueOf(poi.getString("_id")));
							lcv.put("locale", pl.getString("Locale"));
							lcv.put("name", pl.getString("Name"));
							lcv.put("desc", pl.getString("Desc"));
							lcv.put("shortdesc", pl.getString("Shortdesc"));
							lcv.put("city", pl.getString("City"));
							App.myDbHelper.getOpenedDb().insert("PoiLocale", "_id", lcv);
						}
						
						App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
						for (int j=0; j<poi.getJSONArray("params").length();j++)
						{
							ContentValues cv1=new ContentValues();
							cv1.put("poiId",  poi.getLong("_id"));
							cv1.put("paramId", poi.getJSONArray("params").getInt(j));
							App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv1);
						}
							
						at.PublishProgress(new Integer[] { (int) (Math.round((i+1+0.0)/(list.length()+0.0)*100)),100 });
					}
					if (cpoi!=null)
	                    cpoi.close();
					return true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if (cpoi!=null)
                        cpoi.close();
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Fetches the news providers for a city, URL-encoding the city as a single path segment.
	 * Returns the reply array, or null on a non-200 status or any failure.
	 */
	public static JSONArray GetNewsProviders(String city, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetNewsProviders/"+Uri.encode(city));
			if(response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
                return new JSONArray(r);
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Lists POI categories for the current culture and the URL-encoded city, with the same null
	 * results as GetNewsProviders.
	 */
	public static JSONArray GetPoiCatList(String city, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetPoiCatListLocalized/"+App.culture+"/"+Uri.encode(city));
			if(response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
                return new JSONArray(r);
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	
	}
	
	/**
	 * Sends the guide settings with the culture, and the service replies with a generated track,
	 * which is stored as a new local track with its POIs in the order given. The Track row is
	 * always inserted and never matched against an existing sourceId. POIs are matched by sourceId
	 * and linked through POI_Track with orderNumber equal to their position. Returns the new local
	 * track _id, or -2 on any failure.
	 */
	public static long GenerateGuide(JSONObject guide, AsyncTaskP<?,Integer,?> at)
	{
		Cursor cpoi= null;
	    try
		{
			JSONObject o=new JSONObject();
			o.put("locale", App.culture);
			o.put("a", guide);
			HttpResponse response = SendPostRequest("GenerateGuideLocalized",new StringEntity(o.toString(),"UTF-8"));
			if(response.getStatusLine().getStatusCode() == 200)
			{
				String r=ResponseToString(response, at);
				JSONObject tr = new JSONObject(r);
				at.PublishProgress(new Integer[] { 0,100 });

				JSONArray list = new JSONArray();
			
				list=tr.getJSONArray("pois");
				String time=String.valueOf(System.currentTimeMillis());
				ContentValues cv=new ContentValues();
				cv.put("name", tr.getString("name"));
				cv.put("description", tr.getString("desc"));
				cv.put("city", tr.getString("city"));
				cv.put("length", tr.getString("length"));
				cv.put("time", tr.getString("time"));
                cv.put("ordered", tr.getString("ordered"));
				cv.put("lastUpdate", time);
				cv.put("owner", tr.getString("owner"));
				cv.put("icon", tr.getString("icon"));
				cv.put("sourceId", tr.getString("id"));
				cv.put("favorite",0);
				
				// The track icon is decoded, scaled and saved like the POI icons. Decode errors
				// are ignored, and the row still keeps the icon name.
				if (!tr.getString("icon").equals("") && tr.getString("iconData").length()>0)
				{
					try
					{
						byte[] stream;
						stream = Base64.decode(tr.getString("iconData"),Base64.DEFAULT);
						Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
						if (mBitmap != null)
						{
							FileOutputStream out = App.context.openFileOutput(tr.getString("icon"),Context.MODE_PRIVATE);
							mBitmap=getResizedBitmap(mBitmap,200,200);
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
							out.close();
		                }
					}
					catch(Exception e)
					{}
				}
				
				// insert returns the new row id, or -1 if the insert fails; that value is kept in
				// tr as _id and used for every link row below.
				tr.put("_id", App.myDbHelper.getOpenedDb().insert("Track", "_id", cv));
				
				// Progress counts the track as one extra step. With 3 POIs it publishes 25 here,
				// then 50, 75 and 100 after each POI through (i+2)/(n+1).
				at.PublishProgress(new Integer[] { (int) (Math.round(1/(list.length()+1+0.0)*100)),100 });
				
				for(int i=0;i<list.length();i++)
				{

					JSONObject poi = list.getJSONObject(i);
					ContentValues cv1=new ContentValues();
					cv1.put("name", poi.getString("name"));
					cv1.put("description", poi.getString("desc"));
					cv1.put("lastUpdate", time);
					cv1.put("latitude", poi.getDouble("latitude"));
					cv1.put("longitude", poi.getDouble("longitude"));
					cv1.put("altitude", poi.getDouble("altitude"));
					cv1.put("price", poi.getDouble("price"));
					cv1.put("icon", poi.getString("icon"));
					//Part of code for icon
					if (!poi.getString("icon").equals("") && poi.getString("iconData").length()>0)
					{
						try
						{
							byte[] stream;
							stream = Base64.decode(poi.getString("iconData"),Base64.DEFAULT);
							Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
							if (mBitmap != null)
							{
								FileOutputStream out = App.context.openFileOutput(poi.getString("icon"),Context.MODE_PRIVATE);
								mBitmap=getResizedBitmap(mBitmap,200,200);
								mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
								out.close();
							}
						}
						catch(Exception e)
						{}
					}
					
					if (poi.getString("template").length()>2)
					{
					    byte[] stream;
					    stream = Base64.decode(poi.getString("template"),Base64.DEFAULT);
					    
					    unpackZip(poi.getString("id")+"/",stream);
					    cv1.put("fullTemplate", poi.getString("id"));
					}
					else
					{
						cv1.put("fullTemplate", "");
					}
					cv1.put("mainTemplate", poi.getString("mainTemplate"));
					cv1.put("sourceId", poi.getString("id"));
					cv1.put("video", poi.getString("video"));
					// Because POIs are matched by sourceId, a POI already stored for another track
					// is updated in place and shared rather than duplicated.
					cpoi = App.myDbHelper.getOpenedDb().query("POI", null, "sourceId = ?", new String[]{poi.getString("id")},null, null, null);
					if (cpoi.moveToNext())
					{
						App.myDbHelper.getOpenedDb().update("POI", cv1, "sourceId = ?", new String[]{poi.getString("id")});
						poi.put("_id", cpoi.getLong(cpoi.getColumnIndex("_id")));
					}
					else
					{
						poi.put("_id",App.myDbHelper.getOpenedDb().insert("POI", "_id", cv1));
					}
					if (cpoi!=null)
                        cpoi.close();
					
					App.myDbHelper.getOpenedDb().delete("PoiLocale", "poiId = ?", new String[]{poi.getString("_id")});
					JSONArray plocales = poi.getJSONArray("locales");
					for (int pi=0; pi<plocales.length();pi++)
					{
						JSONObject pl = plocales.getJSONObject(pi);
						ContentValues lcv=new ContentValues();
						lcv.put("poiId", Integer.valueOf(poi.getString("_id")));
						lcv.put("locale", pl.getString("Locale"));
						lcv.put("name", pl.getString("Name"));
						lcv.put("desc", pl.getString("Desc"));
                        lcv.put("shortdesc", pl.getString("Shortdesc"));
                        lcv.put("city", pl.getString("City"));
                        App.myDbHelper.getOpenedDb().insert("PoiLocale", "_id", lcv);
					}
					
					App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
                    for (int j=0; j<poi.getJSONArray("params").length();j++)
                    {
                    	ContentValues cv2=new ContentValues();
                    	cv2.put("poiId",  poi.getLong("_id"));
                    	cv2.put("paramId", poi.getJSONArray("params").getInt(j));
                    	App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv2);
                    }
   
                    // The link row ties this POI to the new track with an empty description and
                    // orderNumber i, starting at 0.
                    ContentValues cv2=new ContentValues();
                	cv2.put("poiId",  poi.getLong("_id"));
                	cv2.put("trackId", tr.getInt("_id"));
                	cv2.put("description", "");
                	cv2.put("orderNumber", i);
                	App.myDbHelper.getOpenedDb().insert("POI_Track", "_id", cv2);
                	at.PublishProgress(new Integer[] { (int) (Math.round((i+2+0.0)/(list.length()+1+0.0)*100)),100 });
				}
				return tr.getLong("_id");
			}
			else
			{
				return -2;
			}
            
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -2;
		}
		finally
		{
			if(cpoi != null)
                cpoi.close();
		}
	}
	
	/**
	 * Replaces every local comment for POI pid with the list from the service. Returns true after
	 * storing them, and false on a non-200 status or any failure. The delete comes before the
	 * inserts, so a failure while inserting leaves only part of the new list.
	 */
	public static boolean GetComments(int pid, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetComments/"+String.valueOf(pid));
			if(response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
                JSONArray comments = new JSONArray(r);
                
                App.myDbHelper.getOpenedDb().delete("Comment","poiId = ?",new String[] {String.valueOf(pid)});
                
                for(int i = 0; i < comments.length(); i++)
				{	
					JSONObject c = comments.getJSONObject(i);
					ContentValues cv=new ContentValues();
					cv.put("_id", c.getInt("id"));
					cv.put("poiId", pid);
					cv.put("username", c.getString("username"));
					cv.put("date", c.getString("date"));
					cv.put("text", c.getString("text"));
					App.myDbHelper.getOpenedDb().insert("Comment", null, cv);
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Downloads the track with server id id, passing upd as a second path segment. It stores the
	 * track locally with its translations, POIs, coupons, templates, comments and link rows. The
	 * Track row is matched by sourceId and all of its POI_Track links are rebuilt, so the local
	 * order always follows the reply. Returns true on success, and false on a null response, a
	 * non-200 status or any failure.
	 */
	public static boolean ImportTrack(String id, String upd, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
		HttpResponse response = SendGetRequest("GetTrackNew/"+id+"/"+upd);
		 
			if (response == null ) return false;
			if (response.getStatusLine().getStatusCode() == 200)
			{
				String r=ResponseToString(response, at);
				
				Cursor existingTrack = null, cpoi=null;
				JSONObject tr = new JSONObject(r);

				at.PublishProgress(new Integer[] { 0,100 });
				
				JSONArray list = new JSONArray();
				
				try
				{
					list=tr.getJSONArray("pois");
						
					String time=String.valueOf(System.currentTimeMillis());
						
					ContentValues cv=new ContentValues();
					cv.put("name", tr.getString("name"));
					cv.put("description", tr.getString("desc"));
					cv.put("city", tr.getString("city"));
					cv.put("length", tr.getString("length"));
					cv.put("time", tr.getString("time"));
	                cv.put("ordered", tr.getString("ordered"));
					cv.put("lastUpdate", time);
					// The server's owner is mapped onto local values. "AGM" and "PARTNER" are kept
					// as they are, the logged-in user's name becomes "OWNED", and any other owner
					// is stored as "DOWNLOADED".
					if (tr.getString("owner").equals("AGM"))
					{
						cv.put("owner", "AGM");
					}
					else if (tr.getString("owner").equals(App.Login))
					{
						cv.put("owner", "OWNED");
					}else if(tr.getString("owner").equals("PARTNER")){
                        cv.put("owner", "PARTNER");
					}
					else
					{
						cv.put("owner", "DOWNLOADED");
					}
					cv.put("icon", tr.getString("icon"));
					cv.put("sourceId", tr.getString("id"));
					cv.put("favorite",0);
					
					if (!tr.getString("icon").equals("") && tr.getString("iconData").length()>0)
					{
						try
						{
							byte[] stream;
							stream = Base64.decode(tr.getString("iconData"),Base64.DEFAULT);
							Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
							if (mBitmap != null)
							{
								FileOutputStream out = App.context.openFileOutput(tr.getString("icon"),Context.MODE_PRIVATE);
								mBitmap=getResizedBitmap(mBitmap,200,200);
								mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
								out.close();
		                    }
						}
						catch(Exception e)
						{}
					}

					// A non-empty partnerId triggers a blocking GetPartner download before the
					// track row is written. GetPartner catches its own failures, so they do not
					// stop the import.
					if (!tr.getString("partnerId").equals(""))
					{
						GetPartner(tr.getString("partnerId"));
						cv.put("partnerId", tr.getString("partnerId"));
					}

					// The lookup uses the id argument, while the value stored in sourceId comes
					// from the reply's id field.
					existingTrack=App.myDbHelper.getOpenedDb().query("Track", null, "sourceId = ?", new String[]{id}, null, null, null);
			           if(existingTrack.moveToNext())
			           {
							App.myDbHelper.getOpenedDb().update("Track", cv, "sourceId = ?", new String[]{id});
							tr.put("_id", existingTrack.getLong(existingTrack.getColumnIndex("_id")));
			           }
			           else
			           {
							tr.put("_id", App.myDbHelper.getOpenedDb().insert("Track", "_id", cv));
			           }
			           
			           existingTrack.close();
			           
			           // TrackLocale rows are rebuilt from lowercase keys (locale, name, desc,
			           // city), while the POI locales below are read with capitalised keys such as
			           // "Locale".
			           App.myDbHelper.getOpenedDb().delete("TrackLocale", "trackId = ?", new String[]{String.valueOf(tr.getLong("_id"))});
			           JSONArray locales = tr.getJSONArray("locales");
			           for(int i=0; i<locales.length(); i++)
			           {
			        	   JSONObject tl = locales.getJSONObject(i);
			        	   ContentValues lcv = new ContentValues();
			                
			        	   lcv.put("trackId", tr.getLong("_id"));
			        	   lcv.put("locale", tl.getString("locale"));
			        	   lcv.put("name", tl.getString("name"));
			        	   lcv.put("desc", tl.getString("desc"));
			        	   lcv.put("city", tl.getString("city"));
			        	   App.myDbHelper.getOpenedDb().insert("TrackLocale", "_id", lcv);
			           }
			                
						at.PublishProgress(new Integer[] { (int) (Math.round(1/(list.length()+1+0.0)*100)),100 });
						
						// Old links are deleted once before the loop, so POIs dropped from the
						// track lose their link while the POI rows themselves stay.
						App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[]{String.valueOf(tr.getLong("_id"))});
						for(int i=0;i<list.length();i++)
						{

							JSONObject poi = list.getJSONObject(i);
							ContentValues cv1=new ContentValues();
							cv1.put("name", poi.getString("name"));
							cv1.put("description", poi.getString("desc"));
							cv1.put("lastUpdate", time);
							cv1.put("latitude", poi.getDouble("latitude"));
							cv1.put("longitude", poi.getDouble("longitude"));
							cv1.put("altitude", poi.getDouble("altitude"));
							cv1.put("price", poi.getDouble("price"));
							cv1.put("icon", poi.getString("icon"));
							//Part of code for icon
							if (!poi.getString("icon").equals("") && poi.getString("iconData").length()>0)
							{
								try
								{
									byte[] stream;
									stream = Base64.decode(poi.getString("iconData"),Base64.DEFAULT);
									Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
		                            if (mBitmap != null)
		                            {
		                            	FileOutputStream out = App.context.openFileOutput(poi.getString("icon"),Context.MODE_PRIVATE);
		                            	mBitmap=getResizedBitmap(mBitmap,200,200);
		                            	mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		                            	out.close();
		                            }
								}
								catch(Exception e)
								{}
							}
							//Part of code for coupon
							cv1.put("couponId", poi.getString("couponId"));

							if (!poi.getString("couponId").equals("-1"))
							{
								String cid = poi.getString("couponId");
								
								JSONObject c = poi.getJSONObject("couponData");
								ContentValues cvc=new ContentValues();
								cvc.put("image", "");
								cvc.put("_id", cid);
								
								if (c.getString("image").length()>0)
								{
									byte[] stream = Base64.decode(c.getString("image"),Base64.DEFAULT);
									Bitmap b =  BitmapFactory.decodeByteArray(stream, 0, stream.length);
									
									if (b != null)
									{
										FileOutputStream out = App.context.openFileOutput("coupon"+cid+".jpg",Context.MODE_PRIVATE);
										b.compress(Bitmap.CompressFormat.JPEG, 60, out);
										out.close();
										cvc.put("image", "coupon"+cid+".jpg");
									}
								}
								cvc.put("text", c.getString("text"));
								App.myDbHelper.getOpenedDb().delete("Coupon", "_id = ?", new String[]{cid});
								App.myDbHelper.getOpenedDb().insert("Coupon", null, cvc);
							}
							//Part of code for template
							if (poi.getString("template").length()>2)
							{
								byte[] stream;
								stream = Base64.decode(poi.getString("template"),Base64.DEFAULT);
								
								unpackZip(poi.getString("id")+"/",stream);
								cv1.put("fullTemplate", poi.getString("id"));
							}
							else
							{
								cv1.put("fullTemplate", "");
							}
							cv1.put("mainTemplate", poi.getString("mainTemplate"));
							cv1.put("sourceId", poi.getString("id"));
							
							JSONArray comments = poi.getJSONArray("comments");
							
							// The POI's comments are replaced wholesale, keyed by its server id as
							// in SyncPois.
							App.myDbHelper.getOpenedDb().delete("Comment","poiId = ?",new String[] {poi.getString("id")});
							
							for(int ci = 0; ci < comments.length(); ci++)
							{	
								JSONObject c = comments.getJSONObject(ci);
								ContentValues cvc=new ContentValues();
								cvc.put("_id", c.getInt("id"));
								cvc.put("poiId", Integer.valueOf(poi.getString("id")));
								cvc.put("username", c.getString("username"));
								cvc.put("date", c.getString("date"));
								cvc.put("text", c.getString("text"));
								App.myDbHelper.getOpenedDb().insert("Comment", null, cvc);
							}
							
							cv1.put("video", poi.getString("video"));
							cpoi = App.myDbHelper.getOpenedDb().query("POI", null, "sourceId = ?", new String[]{poi.getString("id")},null, null, null);
							if (cpoi.moveToNext())
							{
								App.myDbHelper.getOpenedDb().update("POI", cv1, "sourceId = ?", new String[]{poi.getString("id")});
								poi.put("_id", cpoi.getLong(cpoi.getColumnIndex("_id")));
							}
							else
							{
								poi.put("_id",App.myDbHelper.getOpenedDb().insert("POI", "_id", cv1));
							}
							cpoi.close();
							
							App.myDbHelper.getOpenedDb().delete("PoiLocale", "poiId = ?", new String[]{poi.getString("_id")});
							JSONArray plocales = poi.getJSONArray("locales");
							for (int pi=0; pi<plocales.length();pi++)
							{
								JSONObject pl = plocales.getJSONObject(pi);
								ContentValues lcv=new ContentValues();
								lcv.put("poiId", Integer.valueOf(poi.getString("_id")));
								lcv.put("locale", pl.getString("Locale"));
								lcv.put("name", pl.getString("Name"));
								lcv.put("desc", pl.getString("Desc"));
								lcv.put("shortdesc", pl.getString("Shortdesc"));
								lcv.put("city", pl.getString("City"));
								App.myDbHelper.getOpenedDb().insert("PoiLocale", "_id", lcv);
							}
							
							App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
							for (int j=0; j<poi.getJSONArray("params").length();j++)
							{
								ContentValues cv2=new ContentValues();
								cv2.put("poiId",  poi.getLong("_id"));
								cv2.put("paramId", poi.getJSONArray("params").getInt(j));
								App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv2);
							}
							
							// A fresh ContentValues is used so that the link row does not carry
							// the POI columns just written.
							cv1=new ContentValues();
							cv1.put("poiId",  poi.getLong("_id"));
							cv1.put("trackId", tr.getInt("_id"));
							cv1.put("description", "");
							cv1.put("orderNumber", i);
							App.myDbHelper.getOpenedDb().insert("POI_Track", "_id", cv1);
								
							at.PublishProgress(new Integer[] { (int) (Math.round((i+2+0.0)/(list.length()+1+0.0)*100)),100 });
						}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				finally
				{
					// Closes cursors left open when an exception interrupts the loop; the return
					// true below runs only when the try finished normally.
					if (existingTrack!=null)
                        existingTrack.close();
					if (cpoi!=null)
                        cpoi.close();
				}
	
					return true;
			}
			else
			{
				return false;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Downloads one partner record and replaces the local Partner row that has this _id. An icon,
	 * when present and decodable, is saved as partner plus the id plus ".jpg". Failures are
	 * printed and ignored, so callers get no signal of them.
	 */
	public static void GetPartner(String id)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetPartner/"+id);
			if (response.getStatusLine().getStatusCode() == 200)
	 		{
	 			String r=ResponseToString(response);

				// The body is joined back together without the newlines that ResponseToString
				// added, so the JSON parser gets a single line.
				InputStream rstream = new ByteArrayInputStream(r.getBytes());
				BufferedReader r2 = new BufferedReader(new InputStreamReader(rstream));

				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r2.readLine()) != null) {
					total.append(line);
				}
				rstream.close();
				r2.close();

				JSONObject c = new JSONObject(total.toString());
				
	 			ContentValues cv=new ContentValues();
	 			cv.put("icon", "");
	 			cv.put("_id", id);
				
	 			if (c.getString("icon").length()>0)
	 			{
	 				byte[] stream;
					stream = Base64.decode(c.getString("icon"),Base64.DEFAULT);
	 				Bitmap b =  BitmapFactory.decodeByteArray(stream, 0, stream.length);

	 				if (b != null)
	 				{
	 				   FileOutputStream out = App.context.openFileOutput("partner"+id+".jpg",Context.MODE_PRIVATE);
	 				   b.compress(Bitmap.CompressFormat.JPEG, 60, out);
	 				   out.close();
	 				   cv.put("icon", "partner"+id+".jpg");
	 				}
	 			}
	 			cv.put("name", c.getString("name"));
	 			cv.put("city", c.getString("city"));
	 			cv.put("desc", c.getString("desc"));
	 			
	 			App.myDbHelper.getOpenedDb().delete("Partner", "_id = ?", new String[]{id});
				App.myDbHelper.getOpenedDb().insert("Partner", null, cv);
	 		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the news categories for partnerId, which is appended to the path without
	 * URL-encoding. Returns the reply array, or null on a non-200 status or any failure.
	 */
	public static JSONArray GetNewsCategories(String partnerId, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetNewsCategories/"+partnerId);
			if(response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
                return new JSONArray(r);
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fetches the news list for one partner and category; both values are appended to the path as
	 * given, and null is returned on failure.
	 */
	public static JSONArray GetNewsList(String partnerId, String catId, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			HttpResponse response = SendGetRequest("GetNewsList/"+partnerId+"/"+catId);
			if(response.getStatusLine().getStatusCode() == 200)
			{
                String r=ResponseToString(response, at);
                return new JSONArray(r);
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Replaces a special track set. It first deletes every local track owned by "SPECJAL" together
	 * with its POIs, their parameters and link rows. It then downloads the track for type from one
	 * of three endpoints and stores it much as ImportTrack does, but without locales, video or a
	 * partner record. Returns true on success, and false on a null response, a non-200 status or
	 * any failure.
	 */
	public static boolean ImportTrackJuve(String type, AsyncTaskP<?,Integer,?> at)
	{
		try
		{
			Cursor tracks=null, poistrack=null, params=null;

			try
	        {
				// Errors during this clean-up are swallowed, so the download still runs when some
				// rows were not removed.
				tracks = App.myDbHelper.getOpenedDb().query("Track", new String[]{"owner", "_id"}, "owner = ?", new String[]{"SPECJAL"},null, null, null);
				while(tracks.moveToNext())
				{
					poistrack = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[]{tracks.getString(1)},null, null, null);
					while(poistrack.moveToNext())
					{
						App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId")))});
						// POIs are deleted by the local _id taken from the link rows, so a POI
						// shared with another track is removed for that track too.
						App.myDbHelper.getOpenedDb().delete("POI", "_id = ?", new String[]{String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId")))});
					}
					poistrack.close();
					App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[]{tracks.getString(1)});
					App.myDbHelper.getOpenedDb().delete("Track", "_id = ?", new String[]{tracks.getString(1)});
				}
	        }
	        catch (Exception ex)
	        {

	        }
	        finally
	        {
	        	if (tracks!=null)
	                tracks.close();
	        	if (poistrack!=null)
	                poistrack.close();
	        	if (params!=null)
	                params.close();
	        }
			
			HttpResponse response = null;
			// "GM1" and "GM2" select numbered endpoints. Any other value selects the third
			// endpoint and, further down, the owner "SPECJAL", which is the owner the clean-up
			// above deletes on the next run.
			if (type.equals("GM1"))
			{
				response = SendGetRequest("GetTrackJuveGM/1");
			}
			else if (type.equals("GM2"))
			{
				response = SendGetRequest("GetTrackJuveGM/2");
			}
			else
			{
				response = SendGetRequest("GetTrackJuvePL");
			}
			 
				if (response == null ) return false;
				if (response.getStatusLine().getStatusCode() == 200)
				{
					String r=ResponseToString(response, at);
					
					Cursor existingTrack = null, cpoi=null;
					JSONObject tr = new JSONObject(r);

					at.PublishProgress(new Integer[] { 0,100 });
					
					JSONArray list = new JSONArray();
					
					try
					{
						list=tr.getJSONArray("pois");
							
						String time=String.valueOf(System.currentTimeMillis());
							
						ContentValues cv=new ContentValues();
						cv.put("name", tr.getString("name"));
						cv.put("description", tr.getString("desc"));
						cv.put("city", tr.getString("city"));
						cv.put("length", tr.getString("length"));
						cv.put("time", tr.getString("time"));
		                cv.put("ordered", tr.getString("ordered"));
						cv.put("lastUpdate", time);
						// Only "SPECJAL" tracks are removed at the start; tracks stored under the
						// two other owner values are refreshed in place through the sourceId match
						// below.
						if (type.equals("GM1"))
						{
							cv.put("owner", "JUVE2015GM1");
						}
						else if (type.equals("GM2"))
						{
							cv.put("owner", "JUVE2015GM2");
						}
						else
						{
							cv.put("owner", "SPECJAL");
						}
						cv.put("icon", tr.getString("icon"));
						cv.put("sourceId", tr.getString("id"));
						cv.put("favorite",0);
						
						if (!tr.getString("icon").equals("") && tr.getString("iconData").length()>0)
						{
							try
							{
								byte[] stream;
								stream = Base64.decode(tr.getString("iconData"),Base64.DEFAULT);
								Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
								if (mBitmap != null)
								{
									FileOutputStream out = App.context.openFileOutput(tr.getString("icon"),Context.MODE_PRIVATE);
									mBitmap=getResizedBitmap(mBitmap,200,200);
									mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
									out.close();
			                    }
							}
							catch(Exception e)
							{}
						}

						// partnerId is stored, but unlike ImportTrack no partner record is
						// downloaded here.
						if (!tr.getString("partnerId").equals(""))
						{
							cv.put("partnerId", tr.getString("partnerId"));
						}

						// Here the lookup uses the reply's own id, since this method has no id
						// argument.
						existingTrack=App.myDbHelper.getOpenedDb().query("Track", null, "sourceId = ?", new String[]{tr.getString("id")}, null, null, null);
				           if(existingTrack.moveToNext())
				           {
								App.myDbHelper.getOpenedDb().update("Track", cv, "sourceId = ?", new String[]{tr.getString("id")});
								tr.put("_id", existingTrack.getLong(existingTrack.getColumnIndex("_id")));
				           }
				           else
				           {
								tr.put("_id", App.myDbHelper.getOpenedDb().insert("Track", "_id", cv));
				           }
				           
				           existingTrack.close();
				           
				           at.PublishProgress(new Integer[] { (int) (Math.round(1/(list.length()+1+0.0)*100)),100 });
							
							App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[]{String.valueOf(tr.getLong("_id"))});
							for(int i=0;i<list.length();i++)
							{

								JSONObject poi = list.getJSONObject(i);
								// cv is reused for each POI only after the track row has been
								// written, so the track values are no longer needed.
								cv=new ContentValues();
								cv.put("name", poi.getString("name"));
								cv.put("description", poi.getString("desc"));
								cv.put("lastUpdate", time);
								cv.put("latitude", poi.getDouble("latitude"));
								cv.put("longitude", poi.getDouble("longitude"));
								cv.put("altitude", poi.getDouble("altitude"));
								cv.put("price", poi.getDouble("price"));
								cv.put("icon", poi.getString("icon"));
								//Part of code for icon
								if (!poi.getString("icon").equals("") && poi.getString("iconData").length()>0)
								{
									try
									{
										byte[] stream;
										stream = Base64.decode(poi.getString("iconData"),Base64.DEFAULT);
										Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
			                            if (mBitmap != null)
			                            {
			                            	FileOutputStream out = App.context.openFileOutput(poi.getString("icon"),Context.MODE_PRIVATE);
			                            	mBitmap=getResizedBitmap(mBitmap,200,200);
			                            	mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
			                            	out.close();
			                            }
									}
									catch(Exception e)
									{}
								}
								//Part of code for coupon
								cv.put("couponId", poi.getString("couponId"));

								if (!poi.getString("couponId").equals("-1"))
								{
									String cid = poi.getString("couponId");
									
									JSONObject c = poi.getJSONObject("couponData");
									ContentValues cvc=new ContentValues();
									cvc.put("image", "");
									cvc.put("_id", cid);
									
									if (c.getString("image").length()>0)
									{
										byte[] stream = Base64.decode(c.getString("image"),Base64.DEFAULT);
										Bitmap b =  BitmapFactory.decodeByteArray(stream, 0, stream.length);
										
										if (b != null)
										{
											FileOutputStream out = App.context.openFileOutput("coupon"+cid+".jpg",Context.MODE_PRIVATE);
											b.compress(Bitmap.CompressFormat.JPEG, 60, out);
											out.close();
											cvc.put("image", "coupon"+cid+".jpg");
										}
									}
									cvc.put("text", c.getString("text"));
									App.myDbHelper.getOpenedDb().delete("Coupon", "_id = ?", new String[]{cid});
									App.myDbHelper.getOpenedDb().insert("Coupon", null, cvc);
								}
								//Part of code for template
								if (poi.getString("template").length()>2)
								{
									byte[] stream;
									stream = Base64.decode(poi.getString("template"),Base64.DEFAULT);
									
									unpackZip(poi.getString("id")+"/",stream);
									cv.put("fullTemplate", poi.getString("id"));
								}
								else
								{
									cv.put("fullTemplate", "");
								}
								cv.put("mainTemplate", poi.getString("mainTemplate"));
								cv.put("sourceId", poi.getString("id"));
								
								JSONArray comments = poi.getJSONArray("comments");
								
								App.myDbHelper.getOpenedDb().delete("Comment","poiId = ?",new String[] {poi.getString("id")});
								
								for(int ci = 0; ci < comments.length(); ci++)
								{	
									JSONObject c = comments.getJSONObject(ci);
									ContentValues cvc=new ContentValues();
									cvc.put("_id", c.getInt("id"));
									cvc.put("poiId", Integer.valueOf(poi.getString("id")));
									cvc.put("username", c.getString("username"));
									cvc.put("date", c.getString("date"));
									cvc.put("text", c.getString("text"));
									App.myDbHelper.getOpenedDb().insert("Comment", null, cvc);
								}
								
								cpoi = App.myDbHelper.getOpenedDb().query("POI", null, "sourceId = ?", new String[]{poi.getString("id")},null, null, null);
								if (cpoi.moveToNext())
								{
									App.myDbHelper.getOpenedDb().update("POI", cv, "sourceId = ?", new String[]{poi.getString("id")});
									poi.put("_id", cpoi.getLong(cpoi.getColumnIndex("_id")));
								}
								else
								{
									poi.put("_id",App.myDbHelper.getOpenedDb().insert("POI", "_id", cv));
								}
								cpoi.close();
								
								App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
								for (int j=0; j<poi.getJSONArray("params").length();j++)
								{
									// cv is overwritten again for each parameter row, after the
									// POI row has already been stored from it.
									cv=new ContentValues();
									cv.put("poiId",  poi.getLong("_id"));
									cv.put("paramId", poi.getJSONArray("params").getInt(j));
									App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv);
								}
									
								ContentValues cv1=new ContentValues();
								cv1.put("poiId",  poi.getLong("_id"));
								cv1.put("trackId", tr.getInt("_id"));
								cv1.put("description", "");
								cv1.put("orderNumber", i);
								App.myDbHelper.getOpenedDb().insert("POI_Track", "_id", cv1);
								
								at.PublishProgress(new Integer[] { (int) (Math.round((i+2+0.0)/(list.length()+1+0.0)*100)),100 });
							}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return false;
					}
					finally
					{
						if (existingTrack!=null)
	                        existingTrack.close();
						if (cpoi!=null)
	                        cpoi.close();
					}
		
						return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Registers the string r with the service under the key rid. Returns true only for a 200 reply
	 * whose body is exactly "true", false for other replies or exceptions, and null when no
	 * response was received, so callers see three outcomes.
	 */
	public static Boolean RegisterGCM(String r, AsyncTaskP<?,Integer,?> at)
	{
		Boolean ret = false;
		try
		{
			JSONObject rid = new JSONObject();
			rid.put("rid", r);
			HttpResponse response = SendPostRequest("RegisterGCM", new StringEntity(rid.toString(), "UTF-8"));
			// Returning null instead of false lets a Boolean caller tell a failed request apart
			// from a reply that was not "true".
			if (response == null ) return null;
			if (response.getStatusLine().getStatusCode() == 200)
			{
				if(positiveResponse(response))
					return true;
				else
					return false;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Queries POIs near lat and lng for the current culture, passing desc as a path segment and a
	 * final /1 or /0 for partners, and stores each POI as SyncPois does. The list holds the server
	 * ids in reply order. A failure inside the loop is printed and the ids gathered so far are
	 * returned; a non-200 status or an earlier failure returns null.
	 */
	public static ArrayList<String> GetNearbyPois(String lat, String lng, String desc, boolean partners, AsyncTaskP<?,Integer,?> at)//Returns array with poi ids added
	{
		ArrayList<String> ret = new ArrayList<String>();
		try
		{
			String p="";
			if (partners)
            {
                p+="/1";
            }else{
				p+="/0";
			}
			// lat, lng and desc are inserted without URL-encoding, so they must already be valid
			// path text; with partners set, the path ends in "/1".
			HttpResponse response = SendGetRequest("GetNearbyPoisLocalized/"+App.culture+"/"+lat+"/"+lng+"/"+desc+p);
			Cursor cpoi= null;
			if (response.getStatusLine().getStatusCode() == 200)
			{
				String r=ResponseToString(response, at);
				JSONArray list = new JSONArray(r);

				at.PublishProgress(new Integer[] { 0,100 });
				
				try
				{
					String time=String.valueOf(System.currentTimeMillis());

					for(int i=0;i<list.length();i++)
					{

						JSONObject poi = list.getJSONObject(i);			
						ContentValues cv=new ContentValues();
						cv.put("name", poi.getString("name"));
						cv.put("description", poi.getString("desc"));
						cv.put("lastUpdate", time);
						cv.put("latitude", poi.getDouble("latitude"));
						cv.put("longitude", poi.getDouble("longitude"));
						cv.put("altitude", poi.getDouble("altitude"));
						cv.put("price", poi.getDouble("price"));
						cv.put("icon", poi.getString("icon"));
						//Part of code for icon
						if (!poi.getString("icon").equals("") && poi.getString("iconData").length()>0)
						{
							try
							{
    							byte[] stream;
    							stream = Base64.decode(poi.getString("iconData"),Base64.DEFAULT);
    							Bitmap mBitmap = BitmapFactory.decodeByteArray(stream, 0, stream.length);
    							if (mBitmap != null)
    							{
    								FileOutputStream out = App.context.openFileOutput(poi.getString("icon"),Context.MODE_PRIVATE);
    								mBitmap=getResizedBitmap(mBitmap,200,200);
    								mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
    								out.close();
    	                        }
							}
							catch(Exception e)
							{}
						}
						//Part of code for coupon
						cv.put("couponId", poi.getString("couponId"));

						if (!poi.getString("couponId").equals("-1"))
						{
							String cid = poi.getString("couponId");
							
							JSONObject c = poi.getJSONObject("couponData");
							ContentValues cvc=new ContentValues();
							cvc.put("image", "");
							cvc.put("_id", cid);
							
							if (c.getString("image").length()>0)
							{
								byte[] stream = Base64.decode(c.getString("image"),Base64.DEFAULT);
								Bitmap b =  BitmapFactory.decodeByteArray(stream, 0, stream.length);
								
								if (b != null)
								{
									FileOutputStream out = App.context.openFileOutput("coupon"+cid+".jpg",Context.MODE_PRIVATE);
									b.compress(Bitmap.CompressFormat.JPEG, 60, out);
									out.close();
									cvc.put("image", "coupon"+cid+".jpg");
								}
							}
							cvc.put("text", c.getString("text"));
							App.myDbHelper.getOpenedDb().delete("Coupon", "_id = ?", new String[]{cid});
							App.myDbHelper.getOpenedDb().insert("Coupon", null, cvc);
						}
						//Part of code for template
						if (poi.getString("template").length()>2)
						{
							byte[] stream = Base64.decode(poi.getString("template"),Base64.DEFAULT);
							
							unpackZip(poi.getString("id")+"/",stream);
							cv.put("fullTemplate", poi.getString("id"));
						}
						else
						{
							cv.put("fullTemplate", "");
						}
						cv.put("mainTemplate", poi.getString("mainTemplate"));
						cv.put("sourceId", poi.getString("id"));
						
						// The id is added before the row is written, so a POI whose storage then
						// fails still appears in the returned list.
						ret.add(poi.getString("id"));

						JSONArray comments = poi.getJSONArray("comments");
						
						App.myDbHelper.getOpenedDb().delete("Comment","poiId = ?",new String[] {poi.getString("id")});
						
						for(int ci = 0; ci < comments.length(); ci++)
						{	
							JSONObject c = comments.getJSONObject(ci);
							ContentValues cvc=new ContentValues();
							cvc.put("_id", c.getInt("id"));
							cvc.put("poiId", Integer.valueOf(poi.getString("id")));
							cvc.put("username", c.getString("username"));
							cvc.put("date", c.getString("date"));
							cvc.put("text", c.getString("text"));
							App.myDbHelper.getOpenedDb().insert("Comment", null, cvc);
						}
						
						cv.put("video", poi.getString("video"));
						cpoi = App.myDbHelper.getOpenedDb().query("POI", null, "sourceId = ?", new String[]{poi.getString("id")},null, null, null);
						if (cpoi.moveToNext())
						{
							App.myDbHelper.getOpenedDb().update("POI", cv, "sourceId = ?", new String[]{poi.getString("id")});
							poi.put("_id", cpoi.getLong(cpoi.getColumnIndex("_id")));
						}
						else
						{
							poi.put("_id",App.myDbHelper.getOpenedDb().insert("POI", "_id", cv));
						}
						cpoi.close();
						
						App.myDbHelper.getOpenedDb().delete("PoiLocale", "poiId = ?", new String[]{poi.getString("_id")});
						JSONArray plocales = poi.getJSONArray("locales");
						for (int pi=0; pi<plocales.length();pi++)
						{
							JSONObject pl = plocales.getJSONObject(pi);
							ContentValues lcv=new ContentValues();
							lcv.put("poiId", Integer.valueOf(poi.getString("_id")));
							lcv.put("locale", pl.getString("Locale"));
							lcv.put("name", pl.getString("Name"));
							lcv.put("desc", pl.getString("Desc"));
							lcv.put("shortdesc", pl.getString("Shortdesc"));
							lcv.put("city", pl.getString("City"));
							App.myDbHelper.getOpenedDb().insert("PoiLocale", "_id", lcv);
						}
						
						App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
						for (int j=0; j<poi.getJSONArray("params").length();j++)
						{
							ContentValues cv1=new ContentValues();
							cv1.put("poiId",  poi.getLong("_id"));
							cv1.put("paramId", poi.getJSONArray("params").getInt(j));
							App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv1);
						}
						at.PublishProgress(new Integer[] { (int) (Math.round((i+1+0.0)/(list.length()+0.0)*100)),100 });
					}
					if (cpoi!=null)
	                    cpoi.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally {
					if (cpoi!=null)
	                    cpoi.close();
				}
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return ret;
	}
}
