/*
 * Shows the tracks stored in the local SQLite database as a list, filtered by the integer mode
 * passed in the launching intent (0 to 4), with row buttons to mark a favourite, sync, edit,
 * delete and open a track. fillData rebuilds the JSONArray trackList from the Track table, using
 * TrackLocale rows when App.culture is not "pl", and then installs a new TracksAdapter that reads
 * trackList directly. Network work runs in NetHelper.AsyncTaskP subclasses that share the pDialog
 * and dialog fields, and most of them call fillData on success. onCreate starts CheckUpdatesTask,
 * which fills updateList so the user can download every update or have those rows marked through
 * uList. Actions that need a login record themselves in action (and App.syncT) so
 * LoginTask.onPostExecute can carry them on after a successful login.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracksListActivity extends Activity {

	/**
	 * List whose adapter is replaced by a new TracksAdapter on every fillData call.
	 */
	ListView ownTracks;
	/**
	 * Rows now on screen as JSON objects; fillData assigns a fresh array each time, and favClick
	 * indexes it by the row position that getView stores in the tag.
	 */
	JSONArray trackList = new JSONArray();
	/**
	 * Source ids that have server updates, replaced wholesale by CheckUpdatesTask and read by
	 * DownloadAllTask and the "no" button of the sync dialog.
	 */
	JSONArray updateList = new JSONArray();
	/**
	 * One shared dialog slot: every login, confirm and import dialog overwrites it, and LoginTask
	 * dismisses whatever it holds when it finishes.
	 */
	Dialog dialog;
	/**
	 * Local id of the track picked for deletion; set before the confirm dialog opens and read by
	 * that dialog's yes handler.
	 */
	long trackId;
	String city;
	String partId;
	String importId;
	/**
	 * Shared progress dialog; each task's onPreExecute replaces it, so only the most recently
	 * started task's dialog is reachable through this field.
	 */
	ProgressDialog pDialog;
	LinearLayout llBottomButton;
	TextView tvBottomText;
	/**
	 * Screen mode from the "mode" extra (default 0); it picks the query in fillData, the
	 * bottom-bar action, the header text and which row buttons are visible.
	 */
	int mode;
	/**
	 * Source ids the user chose not to update; getView gives rows whose sourceId is in this list
	 * the refreshgreen icon.
	 */
	ArrayList<String> uList = new ArrayList<String>();
	/**
	 * Names the click that opened the login dialog ("syncClick", "newTrackClick" or
	 * "downloadTrackClick") so LoginTask.onPostExecute knows what to do next.
	 */
	String action = "";
	/**
	 * Set only in mode 4, from the "id" extra; fillData and the news button use it to pick the
	 * partner's tracks.
	 */
	String partnerId;
	
	/**
	 * Toggles the favourite flag of the row whose trackList position is the Integer tag set by
	 * getView, updating the JSON entry, the two star labels inside the clicked view, and the
	 * Track.favorite column (1 or 0).
	 */
	OnClickListener favClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			try {
				Boolean fav = trackList.getJSONObject(pos).getBoolean("fav");
				fav = !fav;
				trackList.getJSONObject(pos).put("fav", fav);
				ContentValues cv = new ContentValues();
				if (fav){
					cv.put("favorite", 1);
					((TextViewLight)v.findViewById(R.id.tvNFav)).setVisibility(TextViewLight.INVISIBLE);
					((TextViewLight)v.findViewById(R.id.tvFav)).setVisibility(TextViewLight.VISIBLE);
				}
				else{
					cv.put("favorite", 0);
					((TextViewLight)v.findViewById(R.id.tvFav)).setVisibility(TextViewLight.INVISIBLE);
					((TextViewLight)v.findViewById(R.id.tvNFav)).setVisibility(TextViewLight.VISIBLE);
				}
				// The row is matched by the "id" stored in the JSON entry; a JSONException thrown
				// earlier leaves the database unchanged.
				App.myDbHelper.getOpenedDb().update("Track", cv, "_id = ?", new String[]{trackList.getJSONObject(pos).getString("id")});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Tag handling depends on mode: getView tags ibSync with the sourceId string in most modes but
	 * with the Long local id in mode 1. Modes 0 and 4 import straight away without a login; other
	 * modes need a login first, and if there is none the tag is kept in App.syncT and LoginTask
	 * continues the sync afterwards.
	 */
	OnClickListener syncClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mode == 0 || mode == 4){
				Toast.makeText(getBaseContext(), R.string.synchronizacja, Toast.LENGTH_LONG).show();
				// The (String) cast holds here because outside mode 1 getView stores the sourceId
				// string as the tag.
				new ImportTask().execute((String)v.getTag(), "DATA");
			}
			else{
				// An empty login or the text "undefined" both count as not logged in.
				if (App.Login.equals("") || App.Login.equals("undefined")){
					// String.valueOf is used because in mode 1 the tag is a Long, which a (String)
					// cast would reject.
					App.syncT = String.valueOf(v.getTag());
					dialog = new Dialog(TracksListActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_login);
					dialog.show();
					Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
					dialog_btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
							try {
								EditText etLogin = (EditText) dialog.findViewById(R.id.etLogin);
								EditText etPass = (EditText) dialog.findViewById(R.id.etPass);
								action = "syncClick";
								new LoginTask().execute(etLogin.getText().toString(), etPass.getText().toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
					dialog_btn_no.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();

						}
					});
				}
				else{
					// Mode 1 uploads the track by its local id with SaveTask; mode 2 imports it
					// again from the server by sourceId.
					switch (mode) {
					case 0:
					case 4:
						new ImportTask().execute((String)v.getTag(), "DATA");
						break;
					case 1:
						new SaveTask().execute(String.valueOf(v.getTag()), App.Login);
						break;
					case 2:
						new ImportTask().execute((String)v.getTag(), "DATA");
						break;
					}				
				}
			}
		}
	};

	/**
	 * Wired by getView only to mode 1 rows owned by "AUTOMATOR", whose sync tag is the local track
	 * id; SyncTask reads only the first argument.
	 */
	OnClickListener syncPoisClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new SyncTask().execute(String.valueOf(v.getTag()), "DATE");
		}
	};
	
	/**
	 * The tag is the Long local track id set by getView.
	 */
	OnClickListener editClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), EditTrackActivity.class);
			i.putExtra("trackId", (Long)v.getTag());
			startActivity(i);
		}
	};
	
	/**
	 * Opens the share activity for the track in the tag, passing the id as a string, an empty
	 * poiName and mode "share".
	 */
	OnClickListener shareClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(App.context, FacebookShareDialog.class);
			Bundle b = new Bundle();
			b.putString("trackId", v.getTag().toString());
			b.putString("poiName", "");
			b.putString("mode", "share");
			intent.putExtras(b);
			startActivity(intent);
		}
	};
	
	/**
	 * After confirmation, deletes a track and all it owns: the params and rows of every linked
	 * POI, the Partner row when no other track uses its partnerId, then the POI_Track links and
	 * the Track row itself.
	 */
	OnClickListener deleteClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			trackId = (Long) v.getTag();

			dialog = new Dialog(TracksListActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			dialog.show();
			Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			dialog_btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Cursor poistrack = null;
					Cursor params = null;
					Cursor partner = null;
					try {
						// The POI links are read before the POI_Track rows are deleted below; in
						// the other order the POI ids would be lost and their rows would remain.
						poistrack = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[] {String.valueOf(trackId)}, null, null, null);
						while (poistrack.moveToNext()){
							App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId")))});
							App.myDbHelper.getOpenedDb().delete("POI", "_id = ?", new String[]{String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId")))});
						}
						
						String pid = "";
						partner = App.myDbHelper.getOpenedDb().query("Track", new String[]{"partnerId"}, "_id = ?", new String[]{String.valueOf(trackId)}, null, null, null);
						if (partner.moveToNext()){
							pid = partner.getString(0);
						}
						partner.close();
						
						// The Partner row is removed only when no other track shares the
						// partnerId; for example, with two tracks on partnerId "7", deleting one
						// finds a count of 1 and keeps the partner.
						if (pid != null  && !pid.isEmpty()){
							boolean del = false;
							partner = App.myDbHelper.getOpenedDb().query("Track", new String[]{"partnerId"}, "_id <> ? AND partnerId = ?", new String[]{String.valueOf(trackId), pid}, null, null, null);
							if (partner.getCount() == 0)
								del = true;
							partner.close();
							
							if (del){
								App.myDbHelper.getOpenedDb().delete("Partner", "_id = ?", new String[]{pid});
							}
							
						}
						
						// Link rows and the track row go last, after everything that is looked up
						// through them.
						App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[]{String.valueOf(trackId)});
						App.myDbHelper.getOpenedDb().delete("Track", "_id = ?", new String[]{String.valueOf(trackId)});
						
					} catch (Exception e) {
					} finally {
						if (poistrack != null)
							poistrack.close();
						if (params != null)
							params.close();
						if (partner != null)
							partner.close();
					}
					// Rebuilding from the database is what removes the deleted row from the
					// screen.
					fillData();
					dialog.dismiss();
					
				}
			});
			Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
			dialog_btn_no.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();

				}
			});
		}
	};
	
	/**
	 * Started for a result so that onActivityResult refreshes the list when the viewer closes.
	 */
	OnClickListener contentClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), ViewTrackActivity.class);
			i.putExtra("trackId", (Long)v.getTag());
			startActivityForResult(i, 0);
		}
	};
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reads mode, city and partnerId from the intent, sets the header text, the back button, the
	 * bottom-bar action and the news button for the mode, then starts the update check; the list
	 * itself is filled in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_owntracks);
		
		ownTracks = (ListView) findViewById(R.id.lvOwnTracks);
		// A missing "mode" extra gives mode 0.
		mode = getIntent().getIntExtra("mode", 0);
		city = getIntent().getStringExtra("city");
		if (mode == 4){
			// Mode 4 needs the "id" extra: fillData calls partnerId.toString(), and when it is
			// null the exception is caught there and the list stays empty.
			partnerId = getIntent().getStringExtra("id");
		}
		
		llBottomButton = (LinearLayout) findViewById(R.id.llBottomBar);
		tvBottomText = (TextView) findViewById(R.id.tvBottomText);
		
		Button ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		ImageButton bttBack = (ImageButton)findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mode 1 goes back by restarting MainMenuActivity in a cleared task, the same as
				// onBackPressed; every mode then finishes.
				if (mode == 1){
					Intent intent = new Intent(v.getContext(), MainMenuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				finish();
			}
		});
		
		switch (mode) {
		case 0:
			// In mode 0 the news button appears only if a Partner row has this city, and the first
			// match's _id becomes partId; fillData repeats this check on every refresh.
			if (city != null){
				ib_contextMenu.setText(city);
				Cursor partner = null;
				try {
					partner = App.myDbHelper.getOpenedDb().query("Partner", new String[]{"_id"}, "city = ?", new String[]{city}, null, null, null);
					if (partner.moveToNext()){
						partId = partner.getString(0);
						ImageButton ibNews = (ImageButton)findViewById(R.id.ibFacebook);
						ibNews.setImageResource(R.drawable.news);
						ibNews.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getBaseContext(), NewsCategoriesListActivity.class);
								intent.putExtra("partnerId", partId);
								startActivity(intent);
							}
						});
						ibNews.setVisibility(View.VISIBLE);
					}
					partner.close();
				} catch (Exception e) {
					
				} finally{
					if (partner != null)
						partner.close();
				}
			}
			tvBottomText.setText(R.string.pobierz_nowy_przewodnik);
			llBottomButton.setOnClickListener(downloadGuideClick);
			break;
		case 1:
			ib_contextMenu.setText(R.string.moje_trasy);
			tvBottomText.setText(R.string.pobierz_z_serwera);
			llBottomButton.setOnClickListener(newTrackClick);
			break;
		case 2:
			ib_contextMenu.setText(R.string.trasy_znajomych);
			tvBottomText.setText(R.string.pobierz_nowy_przewodnik);
			llBottomButton.setOnClickListener(downloadTrackClick);
			break;
		case 3:
			ib_contextMenu.setText(R.string.ulubione);
			llBottomButton.setVisibility(View.GONE);
			break;	
		// Case 4 has no break and falls through to default, which only breaks.
		case 4:
			if (city != null){
				ib_contextMenu.setText(city);
			}
			tvBottomText.setText(R.string.pobierz_nowy_przewodnik);
			llBottomButton.setOnClickListener(downloadPartnerGuideClick);
			
			// Mode 4 always shows the news button, pointing at the partnerId from the intent.
			ImageButton ibNews = (ImageButton)findViewById(R.id.ibFacebook);
			ibNews.setImageResource(R.drawable.news);
			ibNews.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), NewsCategoriesListActivity.class);
					intent.putExtra("partnerId", partnerId);
					startActivity(intent);
				}
			});
			ibNews.setVisibility(View.VISIBLE);
		default:
			break;
		}
		
		// Runs on every creation; cancelling its progress dialog finishes this activity.
		new CheckUpdatesTask().execute();

		
	}
	
	/**
	 * Bottom-bar action in mode 1. When logged in it opens TrackDownloadListActivity for the
	 * user's own tracks (empty city, user = App.Login); otherwise it shows the login dialog, and
	 * LoginTask opens the same screen after a successful login.
	 */
	OnClickListener newTrackClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (App.Login.equals("") || App.Login.equals("undefined")){
				dialog = new Dialog(TracksListActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_login);
				dialog.show();
				Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
				dialog_btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
						try {
							EditText etLogin = (EditText) dialog.findViewById(R.id.etLogin);
							EditText etPass = (EditText) dialog.findViewById(R.id.etPass);
							action = "newTrackClick";
							new LoginTask().execute(etLogin.getText().toString(), etPass.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
				dialog_btn_no.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();

					}
				});
			}
			else{
				Intent intent = new Intent(v.getContext(), TrackDownloadListActivity.class);
				intent.putExtra("city", "");
				intent.putExtra("user", App.Login);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Bottom-bar action in mode 0: lists downloadable tracks for the current city with user "AGM".
	 */
	OnClickListener downloadGuideClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), TrackDownloadListActivity.class);
			intent.putExtra("city", city);
			intent.putExtra("user", "AGM");
			startActivity(intent);
		}
	};
	
	/**
	 * Bottom-bar action in mode 4: same screen as in mode 0 but with user "PARTNER".
	 */
	OnClickListener downloadPartnerGuideClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), TrackDownloadListActivity.class);
			intent.putExtra("city", city);
			intent.putExtra("user", "PARTNER");
			startActivity(intent);
		}
	};
	
	/**
	 * Bottom-bar action in mode 2. When logged in it shows an import dialog where the user types
	 * an id, which ImportTask fetches; otherwise it shows the login dialog, and after logging in
	 * LoginTask only closes it, so the user taps again to import.
	 */
	OnClickListener downloadTrackClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (App.Login.equals("") || App.Login.equals("undefined")){
				dialog = new Dialog(TracksListActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_login);
				dialog.show();
				Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
				dialog_btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
						try {
							EditText etLogin = (EditText) dialog.findViewById(R.id.etLogin);
							EditText etPass = (EditText) dialog.findViewById(R.id.etPass);
							action = "downloadTrackClick";
							new LoginTask().execute(etLogin.getText().toString(), etPass.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
				dialog_btn_no.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();

					}
				});
			}
			else{
				dialog = new Dialog(TracksListActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_import);
				dialog.show();
				Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
				dialog_btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
							EditText etId = (EditText) dialog.findViewById(R.id.etId);
							// The typed id goes to NetHelper.ImportTrack with "sampleuser" as its
							// second argument.
							new ImportTask().execute(etId.getText().toString(), "sampleuser");
						} catch (Exception e) {
							
						}
						// The dialog closes whether or not the task could be started.
						dialog.dismiss();
					}
				});
				Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
				dialog_btn_no.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();

					}
				});
			}
		}
	};
	
	/**
	 * Mode 1 returns by restarting MainMenuActivity in a cleared task; other modes just finish.
	 */
	@Override
	public void onBackPressed() {
		if (mode == 1){
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	};
	
	@Override
	protected void onResume() {
		// Refreshes every time the screen comes back, so changes made in the edit, download or
		// viewer screens show up.
		fillData();
		
		super.onResume();
	}
	
	

	
	/**
	 * Refreshes whatever the request or result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		fillData();
	}

	
	/**
	 * Rebuilds trackList from the Track rows for the current mode, copying each row's columns into
	 * a JSON object. When App.culture is not "pl", a TrackLocale row for that culture replaces
	 * name, desc and city; mode 0 drops tracks that have no such row, while other modes keep the
	 * base text. It then installs a new adapter and, in mode 0 with a city, updates the news
	 * button.
	 */
	private void fillData(){
		// A new array replaces the old one, so row positions used by favClick always refer to the
		// list built here.
		this.trackList = new JSONArray();
		Cursor tracks = null;
		Cursor ltrack = null;
		Cursor tpoi = null;
		Cursor poistrack = null;
		try {
			
			switch (mode) {
			case 0:
				tracks = App.myDbHelper.getOpenedDb().query("Track", null, "owner = 'AGM' ", null, null, null, null);
				break;
			case 1:
				tracks = App.myDbHelper.getOpenedDb().query("Track", null, "owner = 'OWNED' or owner = 'AUTOMATOR'", null, null, null, null);
				break;
			case 2:
				tracks = App.myDbHelper.getOpenedDb().query("Track", null, "owner = 'DOWNLOADED'", null, null, null, null);
				break;
			case 3:
				tracks = App.myDbHelper.getOpenedDb().query("Track", null, "favorite = ?", new String[]{"1"}, null, null, null);
				break;
			case 4:
				// Case 4 falls through to default, which only breaks.
				tracks = App.myDbHelper.getOpenedDb().query("Track", null, "owner = 'PARTNER' and partnerId = ?", new String[]{partnerId.toString()}, null, null, null);
			default:
				break;
			}
			// For a mode outside 0 to 4 tracks stays null; the exception that follows is caught
			// below and the list ends up empty.
			while (tracks.moveToNext()){
				if (mode == 0 && App.culture.equals("pl")){
					// In "pl" culture, mode 0 keeps only tracks whose city column equals city;
					// when city is null every row is skipped.
					if (!tracks.getString(tracks.getColumnIndex("city")).equals(city)){
						continue;
					}
				}
				JSONObject tr = new JSONObject();
				tr.put("id", tracks.getLong(tracks.getColumnIndex("_id")));
				tr.put("name", tracks.getString(tracks.getColumnIndex("name")));
				tr.put("desc", tracks.getString(tracks.getColumnIndex("description")));
				// A null sourceId becomes "" so getView can test it with isEmpty.
				if (tracks.isNull(tracks.getColumnIndex("sourceId")))
					tr.put("sourceId", "");
				else
					tr.put("sourceId", tracks.getString(tracks.getColumnIndex("sourceId")));
				// length and time are stored only when not null; getView reads them with optDouble
				// and optString defaults.
				if (!tracks.isNull(tracks.getColumnIndex("length")))
					tr.put("length", tracks.getDouble(tracks.getColumnIndex("length")));
				tr.put("lastUpdate", tracks.getString(tracks.getColumnIndex("lastUpdate")));
				if (!tracks.isNull(tracks.getColumnIndex("time")))
					tr.put("time", tracks.getInt(tracks.getColumnIndex("time")));
				tr.put("city", tracks.getString(tracks.getColumnIndex("city")));
				tr.put("icon", tracks.getString(tracks.getColumnIndex("icon")));
				tr.put("owner", tracks.getString(tracks.getColumnIndex("owner")));
				// Any non-zero favorite value counts as a favourite; for example 1 gives fav true
				// and 0 gives false.
				int f = tracks.getInt(tracks.getColumnIndex("favorite"));
				if (f == 0)
					tr.put("fav", false);
				else
					tr.put("fav", true);

				if (!App.culture.equals("pl")){
					
					// Mode 0 also requires the locale row to match the current city.
					if(mode == 0)
						ltrack = App.myDbHelper.getOpenedDb().query("TrackLocale", null, "trackId = ? and locale = ? and city = ?", new String[]{String.valueOf(tr.getLong("id")), App.culture, city}, null, null, null);
					else
						ltrack = App.myDbHelper.getOpenedDb().query("TrackLocale", null, "trackId = ? and locale = ?", new String[]{String.valueOf(tr.getLong("id")), App.culture}, null, null, null);
					
					// Only the first matching locale row is used.
					if (ltrack.getCount() > 0){
						ltrack.moveToFirst();
						tr.put("name", ltrack.getString(ltrack.getColumnIndex("name")));
						tr.put("desc", ltrack.getString(ltrack.getColumnIndex("desc")));
						tr.put("city", ltrack.getString(ltrack.getColumnIndex("city")));
						trackList.put(tr);
					}
					else if (mode != 0)
						trackList.put(tr);
					
					// Closed per track because a new cursor is opened for each row.
					ltrack.close();
				}
				else	
					trackList.put(tr);
				
			} 
			
		} catch (Exception e) {
		
		} finally {
			if (tracks != null)
				tracks.close();
			if (ltrack != null)
				ltrack.close();
			if (tpoi != null)
				tpoi.close();
			if (poistrack != null)
				poistrack.close();
		}
		
		// A new adapter is set instead of notifying the old one; the context argument is ignored
		// by the constructor.
		TracksAdapter ownAdapter = new TracksAdapter(getApplicationContext());
		ownTracks.setAdapter(ownAdapter);
		
		// The news button is shown for the city's partner, or hidden when no Partner row has that
		// city.
		if (mode == 0 && city != null){
			Cursor partner = null;
			try {
				partner = App.myDbHelper.getOpenedDb().query("Partner", new String[]{"_id"}, "city = ?", new String[]{city}, null, null, null);
				ImageButton ibNews = (ImageButton)findViewById(R.id.ibFacebook);
				if (partner.moveToNext()){
					
					partId = partner.getString(0);
					
					ibNews.setImageResource(R.drawable.news);
					ibNews.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getBaseContext(), NewsCategoriesListActivity.class);
							intent.putExtra("partnerId", partId);
							startActivity(intent);
						}
					});
					ibNews.setVisibility(View.VISIBLE);
				}
				else{
					ibNews.setVisibility(View.GONE);
				}
				partner.close();
			} catch (Exception e) {
				
			} finally{
				if (partner != null)
					partner.close();
			}
		}
	}
	
	
	
	
	
	/**
	 * Binds trackList rows to item_track views, caching child views in a ViewHolder stored on each
	 * view's tag; every row uses the same single view type.
	 */
	private class TracksAdapter extends BaseAdapter {
		
		
	    private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    

	    public TracksAdapter(Context context) {
	    	
	    }

	    @Override
	    public int getCount() {
	        // The count follows whatever array trackList currently holds.
	        return trackList.length(); // the size of your data set
	    }

	    @Override
	    public JSONObject getItem(int position) {
	    	// Returns a copy parsed from the row's JSON text, so changes to it do not touch
	    	// trackList; a parse failure returns null, and getView's catch then skips binding that
	    	// row.
	    	JSONObject object = null;
	        try {
				object = new JSONObject(trackList.getString(position));
			} catch (Exception e) {}
	        return object;
	    }

	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the row id.
	        return position;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	    	// Every row is type 1, which is the case that inflates item_track in getView.
	    	return 1;
	    }
	    @Override
	    public int getViewTypeCount() {
	        return 1;
	    }

	    /**
	     * Child views looked up once when a row view is inflated and reused whenever that view is
	     * recycled.
	     */
	    private class ViewHolder {
	    	TextView name;
	    	TextView sourceId;
	    	ImageView icon;
	    	TextView desc;
	    	TextView city;
	    	TextView info;
	    	LinearLayout llContent;
	    	ImageButton ibFacebook;
	    	ImageButton ibFav;
	    	ImageButton ibSync;
	    	ImageButton ibEdit;
	    	ImageButton ibDelete;
	    	LinearLayout llFav;
	    	TextViewLight tvFav;
	    	TextViewLight tvNFav;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ViewHolder vh;	        

	        // Views are inflated only when there is no recycled one; a recycled view brings its
	        // holder back through its tag.
	        if (v == null) {
	            vh = new ViewHolder();
	            switch (getItemViewType(position)) {
				case 1:
					v = mInflater.inflate(R.layout.item_track, null);
					vh.name = (TextView) v.findViewById(R.id.tvName);
					vh.sourceId = (TextView) v.findViewById(R.id.tvSourceId);
					vh.desc = (TextView) v.findViewById(R.id.tvDesc);
					vh.city = (TextView) v.findViewById(R.id.tvPostalCity);
					vh.info = (TextView) v.findViewById(R.id.tvInfo);
					vh.icon = (ImageView) v.findViewById(R.id.icon);
					vh.ibFacebook = (ImageButton) v.findViewById(R.id.ibFacebook);
					vh.ibFav = (ImageButton) v.findViewById(R.id.ibFav);
					vh.ibSync = (ImageButton) v.findViewById(R.id.ibSync);
					vh.ibEdit = (ImageButton) v.findViewById(R.id.ibEdit);
					vh.ibDelete = (ImageButton) v.findViewById(R.id.ibDelete);
					vh.llContent = (LinearLayout)v.findViewById(R.id.llContent);
					vh.llFav = (LinearLayout) v.findViewById(R.id.llFav);
					vh.tvFav = (TextViewLight) v.findViewById(R.id.tvFav);
					vh.tvNFav = (TextViewLight) v.findViewById(R.id.tvNFav);
					break;

				default:
					break;
				}
	            v.setTag(vh);
	        } else {
	            vh = (ViewHolder) v.getTag();
	        }

	        try {
	            JSONObject a = getItem(position);
	            switch (getItemViewType(position)) {
				case 1:
					vh.name.setText(a.getString("name"));
					String des = a.getString("desc");
					// Long descriptions are cut to 100 characters, then back to the last space,
					// with " ..." added; for example a 130-character text whose last space before
					// position 100 is at index 95 shows its first 95 characters plus " ...". With
					// no space the 100-character cut is shown without the dots.
					if (des.length() > 100){
						des = des.substring(0, 100);
						int ls = des.lastIndexOf(' ');
						if (ls != -1){
							des = des.substring(0, ls)+" ...";
						}
					}
					vh.desc.setText(Html.fromHtml(des));
					vh.city.setText(a.getString("city").toUpperCase());
					
					String info = "";
					
					// A missing length gives -1, and both -1 and 0 count as no length. time is
					// split into hours and minutes; for example length 4.5 and time 135 give
					// "4.5km, ok. 2h 15m", and time 135 alone gives "ok. 2h 15m".
					double l = a.optDouble("length", -1);
					if (l != -1 && l != 0){
						info += String.valueOf(l) + "km";
						// optString returns "" for a missing time, which keeps getInt from
						// throwing.
						if (!a.optString("time").isEmpty() && a.getInt("time") != 0)
							info += ", ok. " + String.valueOf(a.getInt("time")/60) + "h " + String.valueOf(a.getInt("time")%60) + "m";
					}
					else{
						if (!a.optString("time").isEmpty() && a.getInt("time") != 0)
							info += "ok. " + String.valueOf(a.getInt("time")/60) + "h " + String.valueOf(a.getInt("time")%60) + "m";
					}
					
					vh.info.setText(info);
					
					
					// The icon value is a file name in the app's private storage; if opening or
					// decoding it throws, the catch at the end skips the rest of this row's
					// binding.
					if (a.has("icon") && !a.getString("icon").isEmpty()){
						FileInputStream fi;
						fi = openFileInput(a.getString("icon"));			
						vh.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
						fi.close();
					}
					else{
						vh.icon.setImageResource(R.drawable.default_photo);
					}
					// Both tags are set before the sourceId text, whatever branch follows.
					vh.name.setTag(a.getLong("id"));
					vh.sourceId.setTag(a.getString("sourceId"));
					
					// An empty or "-1" sourceId means the track is not on the server. In mode 1,
					// "AUTOMATOR" tracks get their own label, while other own tracks get the
					// sync_by_udostepnic label and a blue icon; other modes show "Id: -".
					if (a.getString("sourceId").isEmpty() || a.getString("sourceId").equals("-1")){
						vh.ibSync.setImageResource(R.drawable.refresh);
						if (mode == 1){
							if (a.getString("owner").equals("AUTOMATOR")){
								vh.sourceId.setText(R.string.trasa_z_automatora);
							}
							else{
								vh.sourceId.setText(R.string.sync_by_udostepnic);
								vh.ibSync.setImageResource(R.drawable.refreshblue);
							}
						}
						else
							vh.sourceId.setText("Id: -");
					
					}
					else{
						vh.sourceId.setText("Id: "+a.getString("sourceId"));
						// A green icon marks tracks that have an update the user declined in
						// CheckUpdatesTask.
						if (uList.contains(a.getString("sourceId")))
							vh.ibSync.setImageResource(R.drawable.refreshgreen);
						else
							vh.ibSync.setImageResource(R.drawable.refresh);
					}
					
					// "AUTOMATOR" tracks in mode 1 sync their POIs through SyncTask, and all other
					// rows go through syncClick.
					if (mode == 1 && a.getString("owner").equals("AUTOMATOR")){
						vh.ibSync.setOnClickListener(syncPoisClick);
					}
					else
						vh.ibSync.setOnClickListener(syncClick);
					// The tag type matters to the listeners: a Long local id in mode 1 and a
					// String sourceId in other modes.
					if (mode == 1)
						vh.ibSync.setTag(a.getLong("id"));
					else
						vh.ibSync.setTag(a.getString("sourceId"));
					
					vh.ibEdit.setOnClickListener(editClick);
					vh.ibEdit.setTag(a.getLong("id"));

					if (a.getBoolean("fav")){
						vh.tvNFav.setVisibility(TextViewLight.INVISIBLE);
						vh.tvFav.setVisibility(TextViewLight.VISIBLE);
					}
					else{
						vh.tvFav.setVisibility(TextViewLight.INVISIBLE);
						vh.tvNFav.setVisibility(TextViewLight.VISIBLE);
					}
					vh.llFav.setOnClickListener(favClick);
					// The row position is the index favClick uses to find the entry in trackList.
					vh.llFav.setTag(position);
									
					vh.ibDelete.setOnClickListener(deleteClick);
					vh.ibDelete.setTag(a.getLong("id"));
					
					vh.llContent.setOnClickListener(contentClick);
					vh.llContent.setTag(a.getLong("id"));
									
					
					// Every branch sets all three buttons, because a recycled view may still carry
					// another mode's visibility.
					switch (mode) {
					case 1:
						vh.ibDelete.setVisibility(View.GONE);
						vh.ibEdit.setVisibility(View.VISIBLE);
						vh.ibSync.setVisibility(View.VISIBLE);
						break;
					case 3:
						vh.ibSync.setVisibility(View.GONE);
						vh.ibDelete.setVisibility(View.GONE);
						vh.ibEdit.setVisibility(View.GONE);
						break;
					default:
						vh.ibDelete.setVisibility(View.VISIBLE);
						vh.ibEdit.setVisibility(View.GONE);
						vh.ibSync.setVisibility(View.VISIBLE);
						break;
					}
					break;
					
					
				default:
					break;
				}

	        } catch (Exception e) {e.printStackTrace();}

	        return v;
	    }

	}
	
	
	/**
	 * Uploads one local track, with its id and the login as parameters, through
	 * NetHelper.SaveTrack; on success it clears that track's lastUpdate and refreshes the list,
	 * otherwise it shows an error toast.
	 */
	class SaveTask extends NetHelper.AsyncTaskP<String, Integer, Void>{

		int CODE;
		String id;
        
        @Override
        protected void onPreExecute() {
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        	else
        		pDialog = new ProgressDialog(TracksListActivity.this);
        	pDialog.setMessage("Przesyłanie trasy na serwer ...");
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setProgress(0);
        	pDialog.setIndeterminate(true);
        	// Cancelling calls cancel(false), which lets the background work run on; onCancelled
        	// then shows a toast in place of onPostExecute.
        	pDialog.setCancelable(true);
        	pDialog.setCanceledOnTouchOutside(false);
        	pDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SaveTask.this.cancel(false);
					dialog.dismiss();
				}
			});
        	pDialog.show();
            super.onPreExecute();
        }

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Kept so onPostExecute can update the right Track row.
				id = params[0];
				if (NetHelper.SaveTrack(params[0], params[1])) 
					CODE = 10;
				else
					CODE = 11;
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			pDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
    		Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch (CODE){
			case 10:
				ContentValues cv = new ContentValues();
				// Sets lastUpdate to an empty string for the uploaded track.
				cv.put("lastUpdate", "");
				App.myDbHelper.getOpenedDb().update("Track", cv, "_id = ?", new String[]{id});
				fillData();
				Toast.makeText(getBaseContext(), R.string.synchronizacja_wykonana, Toast.LENGTH_LONG).show();
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.blad_synchronizacji, Toast.LENGTH_LONG).show();
				break;
			}
			super.onPostExecute(result);
		}

		
	}
	
	/**
	 * Syncs the POIs of one local track, given by id, through NetHelper.SyncPois, which gets this
	 * task so it can report progress; success refreshes the list and failure shows the
	 * brak_polacznie_z_serwerem message.
	 */
	class SyncTask extends NetHelper.AsyncTaskP<String, Integer, Void>{

		int CODE;
		String id;
        
        @Override
        protected void onPreExecute() {
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        	else
        		pDialog = new ProgressDialog(TracksListActivity.this);
        	pDialog.setTitle(getString(R.string.synchronizacja));
        	pDialog.setMessage(getString(R.string.trwa_pobieranie_trasy));
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setProgress(0);
        	pDialog.setIndeterminate(true);
        	pDialog.setCancelable(true);
        	pDialog.setCanceledOnTouchOutside(false);
        	pDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SyncTask.this.cancel(false);
					dialog.dismiss();
				}
			});
        	pDialog.show();
            super.onPreExecute();
        }

		@Override
		protected Void doInBackground(String... params) {
			try {
				id = params[0];
				if (NetHelper.SyncPois(params[0], this)) 
					CODE = 10;
				else
					CODE = 11;
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			
			// Two-value progress is read as primary and secondary; from the first such update the
			// dialog can no longer be cancelled, and (0, 100) switches the message to
			// zapisywanie_trasy.
			if (values.length > 1){
				pDialog.setCancelable(false);
				if (values[1] == 100 && values[0] == 0)
					pDialog.setMessage(getString(R.string.zapisywanie_trasy));
				pDialog.setProgress(values[0]);
				pDialog.setSecondaryProgress(values[1]);
			}
			else{
				pDialog.setProgress(values[0]);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch (CODE){
			case 10:
				fillData();
				Toast.makeText(getBaseContext(), R.string.synchronizacja_wykonana, Toast.LENGTH_LONG).show();
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
				break;
			}
			super.onPostExecute(result);
		}

		
	}
	
	/**
	 * Imports every sourceId in updateList as "AGM". Cancellation is checked only between tracks.
	 * CODE 10 is set even when the loop stops early; a track that fails to import gives CODE 11.
	 */
	class DownloadAllTask extends NetHelper.AsyncTaskP<Void, Integer, Void>{
		
		/**
		 * Starts at 0 and stays 0 unless an import fails, which sets it to 11.
		 */
		int CODE;
        @Override
        protected void onPreExecute() {
        	
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        	else
        		pDialog = new ProgressDialog(TracksListActivity.this);
        	pDialog.setTitle(R.string.pobieranie_trasy);
        	
        	pDialog.setMessage(getString(R.string.trwa_pobieranie_trasy));
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setProgress(0);
        	pDialog.setIndeterminate(true);
        	pDialog.setCancelable(true);
        	pDialog.setCanceledOnTouchOutside(false);
        	pDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					DownloadAllTask.this.cancel(false);
					dialog.dismiss();
				}
			});
        	pDialog.show();
            super.onPreExecute();
        }
        
		@Override
		protected Void doInBackground(Void... params) {
			try {
				for (int i = 0; i < updateList.length(); i++) {
					if (isCancelled())
						break;
					// The three-value marker (0, 0, i) tells onProgressUpdate to open a fresh
					// dialog for the i-th entry of updateList.
					this.publishProgress(0, 0, i);
					if (!NetHelper.ImportTrack(updateList.getString(i), "AGM", this))
						CODE = 11;
				}

				// Turns a run with no failed import into success.
				if (CODE == 0)
					CODE = 10;
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			if (values.length > 1){
				// Only the three-value marker with two leading zeros replaces the dialog;
				// two-value transfer progress goes to the else branch.
				if (values.length > 2 && values[1] == 0 && values[0] == 0){
					pDialog.dismiss();
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
		        	else
		        		pDialog = new ProgressDialog(TracksListActivity.this);
					
					try {
						// values[2] indexes updateList; the title is the listed track with that id.
						for (int i = 0; i < trackList.length(); i++)
							if (trackList.getJSONObject(i).getString("sourceId").equals(updateList.getString(values[2])))
								pDialog.setTitle(trackList.getJSONObject(i).getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	pDialog.setMessage(getString(R.string.trwa_pobieranie_trasy));
		        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        	pDialog.setProgress(0);
		        	pDialog.setIndeterminate(true);
		        	pDialog.setCancelable(true);
		        	pDialog.setCanceledOnTouchOutside(false);
		        	pDialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							DownloadAllTask.this.cancel(false);
							dialog.dismiss();
						}
					});
		        	pDialog.show();
				}
				else{
					// Once transfer progress arrives, the current track's dialog can no longer be
					// cancelled.
					pDialog.setCancelable(false);
					if (values[1] == 100 && values[0] == 0)
						pDialog.setMessage(getString(R.string.zapisywanie_trasy));
					pDialog.setProgress(values[0]);
					pDialog.setSecondaryProgress(values[1]);
				}
			}
			else{
				pDialog.setProgress(values[0]);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
    		Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
    		// A cancelled bulk download also closes this screen.
    		finish();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch (CODE){
			case 10:
				Toast.makeText(getBaseContext(), R.string.trasy_pobrane, Toast.LENGTH_LONG).show();
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
				break;
			}
			// Runs after both outcomes, so tracks imported before a failure still appear.
			fillData();
			super.onPostExecute(result);
		}

		
	} 
	
	/**
	 * Asks the server for ids of tracks with updates through NetHelper.GetUpdatesList. When the
	 * list is not empty a dialog offers to download them all with DownloadAllTask, or, on "no",
	 * marks them in uList so their rows show a green icon. Cancelling finishes the activity.
	 */
	class CheckUpdatesTask extends NetHelper.AsyncTaskP<Void, Integer, Void>{
		
		int CODE;
        @Override
        protected void onPreExecute() {
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        	else
        		pDialog = new ProgressDialog(TracksListActivity.this);
        	pDialog.setMessage(getString(R.string.sprawdzanie_aktualizacji));
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setProgress(0);
        	pDialog.setIndeterminate(true);
        	pDialog.setCancelable(true);
        	pDialog.setCanceledOnTouchOutside(false);
        	pDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					CheckUpdatesTask.this.cancel(false);
					dialog.dismiss();
				}
			});
        	pDialog.show();
            super.onPreExecute();
        }
        
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The field is replaced by the result; a null result gives CODE 11.
				updateList = NetHelper.GetUpdatesList(this);
				
				if (updateList != null)
					CODE = 10;
				else
					CODE = 11;
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
    		Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
    		finish();
			super.onCancelled();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			pDialog.setProgress(values[0]);
			
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch (CODE){
			case 10:
				
				// An empty list shows nothing and skips fillData, since onResume has already
				// filled the list.
				if (updateList.length() > 0){
					dialog = new Dialog(TracksListActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_sync);
					dialog.show();
					Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
					dialog_btn_yes.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							new DownloadAllTask().execute();
							dialog.dismiss();
						}
					});
					Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
					dialog_btn_no.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Only contains is used on uList, so ids added again by a later check
							// do not change the row icons.
							for (int i = 0; i < updateList.length(); i++) {
								try {
									uList.add(updateList.getString(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}					
							}
							fillData();
							dialog.dismiss();

						}
					});
				}
				break;
			case 11:
				// On failure the list is still rebuilt, without update markers.
				fillData();
				break;
			}

			super.onPostExecute(result);
		}

		
	} 
	
	/**
	 * Imports one track by id through NetHelper.ImportTrack, with the second argument passed on as
	 * given (for example "DATA"). true gives code 10 and a refresh, false gives 404 and the
	 * trasa_nie_istnieje message, and an exception gives 11.
	 */
	class ImportTask extends NetHelper.AsyncTaskP<String, Integer, Void>{

		int CODE;
		String id;
        
        @Override
        protected void onPreExecute() {
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        	else
        		pDialog = new ProgressDialog(TracksListActivity.this);
        	pDialog.setTitle(getString(R.string.pobieranie_trasy));
        	pDialog.setMessage(getString(R.string.trwa_pobieranie_trasy));
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setProgress(0);
        	pDialog.setIndeterminate(true);
        	pDialog.setCancelable(true);
        	pDialog.setCanceledOnTouchOutside(false);
        	pDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					ImportTask.this.cancel(false);
					dialog.dismiss();
				}
			});
        	pDialog.show();
            super.onPreExecute();
        }
        
		@Override
		protected Void doInBackground(String... params) {
			try {
				id = params[0];
				if (NetHelper.ImportTrack(params[0], params[1], this)) 
					CODE = 10;
				else
					CODE = 404;
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			// Same progress handling as SyncTask: two-value updates lock the dialog, and (0, 100)
			// switches to the zapisywanie_trasy message.
			if (values.length > 1){
				pDialog.setCancelable(false);
				if (values[1] == 100 && values[0] == 0)
					pDialog.setMessage(getString(R.string.zapisywanie_trasy));
				pDialog.setProgress(values[0]);
				pDialog.setSecondaryProgress(values[1]);
			}
			else{
				pDialog.setProgress(values[0]);
			}
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch (CODE){
			case 10:
				Toast.makeText(getBaseContext(), R.string.trasa_pobrana, Toast.LENGTH_LONG).show();
				fillData();
				break;
			case 404:
				Toast.makeText(getBaseContext(), R.string.trasa_nie_istnieje, Toast.LENGTH_LONG).show();
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
				break;
			}
			super.onPostExecute(result);
		}

		
	} 
	
	/**
	 * Logs in with a login and password through NetHelper.Login, where a return of 0 means
	 * success. On success it stores the login in App.Login and in the default shared preferences
	 * under "login", then carries on the action recorded in action.
	 */
	class LoginTask extends NetHelper.AsyncTaskP<String, Integer, Void>{

		int CODE;
        
        @Override
        protected void onPreExecute() {
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        		pDialog = new ProgressDialog(TracksListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        	else
        		pDialog = new ProgressDialog(TracksListActivity.this);
        	pDialog.setMessage(getString(R.string.trwa_logowanie));
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setProgress(0);
        	pDialog.setIndeterminate(true);
        	pDialog.setCancelable(true);
        	pDialog.setCanceledOnTouchOutside(false);
        	pDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					LoginTask.this.cancel(false);
					dialog.dismiss();
				}
			});
        	pDialog.show();
            super.onPreExecute();
        }
        
		@Override
		protected Void doInBackground(String... params) {
			try {
				int ret = NetHelper.Login(params[0], params[1]);
				if (ret == 0){
					App.Login = params[0];
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.context);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("login", App.Login);
					// apply writes the preferences in the background; App.Login already holds the
					// new value.
					editor.apply();
					CODE = 10;
				}
				else
					CODE = 11;
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			pDialog.setProgress(values[0]);
			
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
    		Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch (CODE){
			case 10:
				Toast.makeText(getBaseContext(), R.string.zalogowano, Toast.LENGTH_LONG).show();
				// Continues the pending sync with the tag saved in App.syncT: mode 1 uploads it
				// and mode 2 imports it; other modes start nothing here.
				if (action.equals("syncClick")){
					switch (mode) {
					case 1:
						new SaveTask().execute(App.syncT, App.Login);
						break;
					case 2:
						new ImportTask().execute(App.syncT, "DATA");
						break;
					}
					// dialog still holds the login dialog, because the tasks started above use
					// pDialog for their progress.
					dialog.dismiss();
				}
				else if (action.equals("newTrackClick")){
					Intent intent = new Intent(getBaseContext(), TrackDownloadListActivity.class);
					intent.putExtra("city", "");
					intent.putExtra("user", App.Login);
					startActivity(intent);
					dialog.dismiss();
				}
				else if (action.equals("downloadTrackClick")){
					// Only closes the login dialog; the user taps the bottom bar again to reach
					// the import dialog.
					dialog.dismiss();
				}
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.blad_logowania, Toast.LENGTH_LONG).show();
				// A failed login closes the login dialog, so the user must start the action again
				// to retry.
				dialog.dismiss();
				break;
			}
			super.onPostExecute(result);
		}

		
	} 
}
