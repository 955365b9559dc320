/*
 * Edits an existing track or creates a new one. onCreate reads the "trackId" extra, where -1 means
 * a new track. fillData then either loads the track through NetHelper.GetTrack into App.tr and
 * fills the text fields, or starts App.tr as an object with an empty "pois" array and disables the
 * POI list button. The photo dialog starts a picker or the camera, and onActivityResult scales the
 * result into mBitmap. Saving writes the Track row, an icon file, and POI, POI_Params and
 * POI_Track rows from App.tr's "pois" array, and deleting removes those rows. App.tr is replaced
 * by an empty JSONObject on cancel, on delete and in onDestroy.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTrackActivity extends Activity
{
	/**
	 * Request codes passed to startActivityForResult and matched by the switch in
	 * onActivityResult.
	 */
	private static final int PICK_IMAGE = 0;
	private static final int CROP_IMAGE = 1;
	Button bttTopRight;
	ImageButton bttBack;
	/**
	 * Holds -1 when the intent carried no "trackId" extra. The first successful save of a new
	 * track sets it to the inserted row id, so the next save takes the edit branch and returns to
	 * the track list.
	 */
	long trackId;
	ImageButton photo;
	ImageButton poisList;
	EditText etName, etDesc, etCity, etLength, etTime;
	Button ib_contextMenu;
	ImageButton delete;
	
	Dialog dialog;
	/**
	 * The scaled picture waiting to be saved. It stays null until a picked or captured image
	 * arrives, and saving writes an icon file only while it is set.
	 */
	Bitmap mBitmap;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_newtrack);
		
		trackId = getIntent().getLongExtra("trackId", -1);
		
		etName = (EditText) findViewById(R.id.etTrackName);
		etDesc = (EditText) findViewById(R.id.etTrackDesc);
		etCity = (EditText) findViewById(R.id.etCity);
		etLength = (EditText) findViewById(R.id.etLength);
		etTime = (EditText) findViewById(R.id.etTime);
		
		ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		photo = (ImageButton) findViewById(R.id.ib_photo);
		photo.setOnClickListener(photoClick);
		
		bttTopRight = (Button) findViewById(R.id.bttTopRight);
		bttTopRight.setVisibility(View.VISIBLE);
		bttTopRight.setOnClickListener(saveClick);
		
		poisList = (ImageButton) findViewById(R.id.ib_pois);
		poisList.setOnClickListener(poiListClick);
		
		delete = (ImageButton) findViewById(R.id.ib_deleteTrack);
		delete.setOnClickListener(deleteClick);
		
		bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(cancelClick);
		
		// Runs last because it sets text, the image and the POI button state on views that must
		// already be bound.
		fillData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored, so the previous picture and mBitmap stay as
		// they were.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case PICK_IMAGE:
					
					Uri selectedImageUri = data.getData();
					
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setType("image/*");
					
					// Asks the package manager which activities answer the crop action. The first
					// match, if there is one, is started explicitly below.
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
					
					int size = list.size();
					if (size == 0)
					{
						// No crop app available: scale the picked image directly
						InputStream imageStream = null;
						try
						{
							imageStream = getContentResolver().openInputStream(selectedImageUri);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						Bitmap tBitmap = BitmapFactory.decodeStream(imageStream);
						try
						{
							imageStream.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						if (tBitmap != null)
						{
							int width = tBitmap.getWidth();
							int height = tBitmap.getHeight();
							
							// The smaller of the two ratios is used, so the longer side becomes
							// 200 and the aspect ratio is kept. For example, an 800x400 image
							// gives min(0.25, 0.5) = 0.25 and a 200x100 result. Images smaller
							// than 200 are scaled up by the same rule.
							float scaleWidth = (float) 200 / width;
							float scaleHeight = (float) 200 / height;
							float scale = Math.min(scaleWidth, scaleHeight);
							
							mBitmap = Bitmap.createScaledBitmap(tBitmap, (int) (width * scale), (int) (height * scale), true);
							
							if (mBitmap != null)
							{
								Drawable d = new BitmapDrawable(getResources(), mBitmap);
								photo.setImageDrawable(d);
							}
						}
						
						return;
					}
					else
					{
						intent.setData(selectedImageUri);
						
						// Requests a 200x200 square crop, returned inline as the "data" extra that
						// the CROP_IMAGE branch reads.
						intent.putExtra("outputX", 200);
						intent.putExtra("outputY", 200);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);
						intent.putExtra("return-data", true);
						
						// The copy gets an explicit component, so the first resolved crop activity
						// handles it without a chooser.
						Intent i = new Intent(intent);
						
						ResolveInfo res = list.get(0);
						
						i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
						
						startActivityForResult(i, CROP_IMAGE);
					}
					
					break;
				
				case CROP_IMAGE:
					
					Bundle extras = data.getExtras();
					
					if (extras != null && extras.getParcelable("data") != null)
					{
						// The bitmap returned by the crop activity or the camera is rescaled with
						// the same fit-inside-200 rule before it is shown and kept for saving.
						Bitmap tBitmap = extras.getParcelable("data");
						
						int width = tBitmap.getWidth();
						int height = tBitmap.getHeight();
						
						float scaleWidth = (float) 200 / width;
						float scaleHeight = (float) 200 / height;
						float scale = Math.min(scaleWidth, scaleHeight);
						
						mBitmap = Bitmap.createScaledBitmap(tBitmap, (int) (width * scale), (int) (height * scale), true);
						
						Drawable d = new BitmapDrawable(getResources(), mBitmap);
						photo.setImageDrawable(d);
					}
					break;
			}
		}
	}
	
	OnClickListener deleteClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Stored in the shared dialog field so the inner yes and no handlers can dismiss it.
			// Each new dialog replaces the reference.
			dialog = new Dialog(EditTrackActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			dialog.show();
			Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			dialog_btn_yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Cursor poistrack = null;
					Cursor params = null;
					try
					{
						// Child rows are deleted before their parents: first each linked POI's
						// POI_Params rows and its POI row, then the POI_Track links, then the
						// Track row. An exception ends the remaining deletes, and the activity
						// still closes below.
						poistrack = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[] { String.valueOf(trackId) }, null, null, null);
						while (poistrack.moveToNext())
						{
							App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[] { String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId"))) });
							
							App.myDbHelper.getOpenedDb().delete("POI", "_id = ?", new String[] { String.valueOf(poistrack.getLong(poistrack.getColumnIndex("poiId"))) });
							
						}
						App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[] { String.valueOf(trackId) });
						App.myDbHelper.getOpenedDb().delete("Track", "_id = ?", new String[] { String.valueOf(trackId) });
					}
					catch (Exception ex)
					{
						
					}
					finally
					{
						if (poistrack != null)
							poistrack.close();
						if (params != null)
							params.close();
					}
					// Resetting App.tr before finishing means onDestroy and the next screen both
					// start from an empty object.
					App.tr = new JSONObject();
					EditTrackActivity.this.finish();
					dialog.dismiss();
				}
			});
			Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
			dialog_btn_no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
		}
	};
	
	OnClickListener photoClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dialog = new Dialog(EditTrackActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_photo);
			dialog.show();
			
			// The gallery button starts a chooser with PICK_IMAGE, whose result is an image URI. The
			// camera returns its picture as a bitmap in the "data" extra, as the crop app does, so
			// its result goes through the CROP_IMAGE branch of onActivityResult.
			Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			dialog_btn_yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), getString(R.string.wybierz_zdjecie)), CROP_IMAGE);
					dialog.dismiss();
				}
			});
			Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
			dialog_btn_no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.wybierz_zdjecie)), PICK_IMAGE);
					dialog.dismiss();
				}
			});
			
		}
	};
	
	OnClickListener saveClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
			JSONArray list = new JSONArray();
			
			// Saving needs a "pois" key in App.tr. fillData puts an empty array there for a new
			// track. Without the key, only a toast is shown and nothing is written.
			if (App.tr.has("pois"))
			{
				try
				{
					list = App.tr.getJSONArray("pois");
					
					// An empty name blocks the save with a toast. The other fields may be empty.
					if (etName.getText().toString().isEmpty())
					{
						Toast.makeText(getBaseContext(), R.string.brak_nazwy, Toast.LENGTH_LONG).show();
					}
					else
					{
						// This one timestamp becomes lastUpdate for the track and for every POI
						// written during this save.
						String time = String.valueOf(System.currentTimeMillis());
						ContentValues cv = new ContentValues();
						
						cv.put("name", etName.getText().toString());
						cv.put("description", etDesc.getText().toString());
						cv.put("city", etCity.getText().toString());
						cv.put("length", etLength.getText().toString());
						cv.put("time", etTime.getText().toString());
						cv.put("description", etDesc.getText().toString());
						cv.put("ordered", "true");
						cv.put("lastUpdate", time);
						
						// An owner of "TMP" is stored as "AUTOMATOR". Any other value, or no owner
						// key, is stored as "OWNED".
						if (App.tr.has("owner") && App.tr.getString("owner").equals("TMP"))
							cv.put("owner", "AUTOMATOR");
						else
							cv.put("owner", "OWNED");
						
						if (mBitmap != null)
						{
							// The file is named after the current milliseconds and kept in
							// app-private storage as JPEG at quality 60. Each save writes a new
							// file while mBitmap is set.
							String fName = String.valueOf(System.currentTimeMillis()) + ".jpg";
							FileOutputStream out = openFileOutput(fName, Context.MODE_PRIVATE);
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
							out.close();
							
							cv.put("icon", fName);
						}
						
						// With an "_id" the Track row is updated. Otherwise the new row id from
						// the insert is stored into App.tr, so the POI_Track rows below and later
						// saves use it.
						if (App.tr.has("_id"))
							App.myDbHelper.getOpenedDb().update("Track", cv, "_id = ?", new String[] { String.valueOf(App.tr.getLong("_id")) });
						else
							App.tr.put("_id", App.myDbHelper.getOpenedDb().insert("Track", "_id", cv));
						
						// All links for the track are removed and rebuilt from the list, so list
						// position becomes orderNumber. A POI dropped from the list loses its
						// link, but its POI row is kept.
						App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[] { String.valueOf(App.tr.getLong("_id")) });
						
						for (int i = 0; i < list.length(); i++)
						{
							JSONObject poi = list.getJSONObject(i);
							cv = new ContentValues();
							
							cv.put("name", poi.getString("name"));
							cv.put("description", poi.getString("desc"));
							cv.put("lastUpdate", time);
							cv.put("latitude", poi.getDouble("latitude"));
							cv.put("longitude", poi.getDouble("longitude"));
							cv.put("altitude", poi.getDouble("altitude"));
							cv.put("price", poi.getDouble("price"));
							
							if (poi.has("icon"))
								cv.put("icon", poi.getString("icon"));
							else
								cv.put("icon", "");
							
							// A POI with an "_id" is updated in place. A new one is inserted and
							// the returned id is put back into the POI object, so saving again
							// updates it rather than inserting a second row.
							if (poi.has("_id"))
							{
								App.myDbHelper.getOpenedDb().update("POI", cv, "_id = ?", new String[] { String.valueOf(poi.getLong("_id")) });
							}
							else
							{
								poi.put("_id", App.myDbHelper.getOpenedDb().insert("POI", "_id", cv));
							}
							
							// Parameters are replaced: the old POI_Params rows are deleted, and
							// one row is inserted for each entry of the "params" array. A POI
							// without "params" makes getJSONArray throw JSONException, which ends
							// the save in the catch below.
							App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[] { String.valueOf(poi.getLong("_id")) });
							
							for (int j = 0; j < poi.getJSONArray("params").length(); j++)
							{
								cv = new ContentValues();
								
								cv.put("poiId", poi.getLong("_id"));
								cv.put("paramId", poi.getJSONArray("params").getInt(j));
								
								App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv);
							}
							
							ContentValues cv1 = new ContentValues();
							
							cv1.put("poiId", poi.getLong("_id"));
							cv1.put("trackId", App.tr.getInt("_id"));
							cv1.put("description", "");
							cv1.put("orderNumber", i);
							
							App.myDbHelper.getOpenedDb().insert("POI_Track", "_id", cv1);
						}
						
						// An edited track returns to TracksListActivity in mode 1 with a cleared
						// task. A new track stays open, takes its new id, enables the POI list and
						// reloads App.tr through NetHelper.GetTrack.
						if (trackId != -1)
						{
							Intent intent = new Intent(v.getContext(), TracksListActivity.class);
							
							intent.putExtra("mode", 1);
							
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
						else
						{
							trackId = App.tr.getLong("_id");
							
							poisList.setClickable(true);
							poisList.setAlpha(1.0F);
							
							Toast.makeText(getBaseContext(), R.string.trasa_zapisana, Toast.LENGTH_LONG).show();
							
							App.tr = NetHelper.GetTrack(trackId, "");
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.brak_punktow, Toast.LENGTH_LONG).show();
			}
			
		}
	};
	
	OnClickListener poiListClick = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// The button is made unclickable only for an unsaved track. This check keeps
			// PoiListEditActivity closed until the track has an id to pass.
			if (poisList.isClickable())
			{
				Intent i = new Intent(getApplicationContext(), PoiListEditActivity.class);
				i.putExtra("trackId", trackId);
				startActivityForResult(i, 0);
			}
		}
	};
	
	OnClickListener cancelClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			App.tr = new JSONObject();
			finish();
		}
	};
	
	@Override
	protected void onDestroy()
	{
		// Clears App.tr whenever the activity is destroyed, so the keys it held do not carry over
		// to another screen.
		App.tr = new JSONObject();
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		// App.tr is not reloaded here, so the POI list's swaps and deletes stay until saved.
		super.onResume();
	}
	
	private void fillData()
	{
		try
		{
			if (trackId != -1)
			{
				try
				{
					// Reloads App.tr by id. A JSONException from a missing field skips the
					// remaining fields, the image and the POI button setup.
					App.tr = NetHelper.GetTrack(trackId, "");
					etName.setText(App.tr.getString("name"));
					etDesc.setText(App.tr.getString("desc"));
					etCity.setText(App.tr.getString("city"));
					etLength.setText(String.valueOf(App.tr.getDouble("length")));
					etTime.setText(App.tr.getString("time"));
					
					// The value is a file name in app-private storage, as the save handler writes
					// it. An empty or absent name keeps the layout's image.
					if (App.tr.has("icon") && !App.tr.getString("icon").isEmpty())
					{
						FileInputStream fi = openFileInput(App.tr.getString("icon"));
						Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(fi));
						fi.close();
						photo.setImageDrawable(d);
					}
					
					poisList.setClickable(true);
					poisList.setAlpha(1.0F);
					
					ib_contextMenu.setText(R.string.edycja_trasy);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				ib_contextMenu.setText(R.string.moja_nowa_trasa);
				// A new track has no id to hand to PoiListEditActivity, so the POI list is
				// disabled and dimmed until the first save.
				poisList.setClickable(false);
				poisList.setAlpha((float) 0.5);
				App.tr = new JSONObject();
				App.tr.put("pois", new JSONArray());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
