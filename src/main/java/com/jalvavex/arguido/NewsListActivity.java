/*
 * Lists the news for one partner and category, mixing news rows with category separator rows.
 * onCreate reads partnerId and catId from the intent and starts SyncTask, which fetches the array
 * through NetHelper behind a cancelable progress dialog and hands it to fillData. ProviderAdapter
 * picks a row layout from each element's "separator" value. News rows get a name, a description
 * and a Base64 icon that LoadImageTask decodes and caches in imgs; separators get a name and an
 * optional color. Tapping a news row opens NewsDetailsActivity with that element serialized as
 * JSON.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends Activity {
	/**
	 * The adapter is built over this same array, so the click handler can index it by row
	 * position.
	 */
	JSONArray arrayList = new JSONArray();
	ListView list;
	ProgressDialog pDialog;
	LinearLayout llNewTrack;
	/**
	 * Decoded icons keyed by news id. The map lives on the activity, so it outlives adapter
	 * rebuilds.
	 */
	private Hashtable<String, Bitmap> imgs = new Hashtable<String, Bitmap>();
	/**
	 * Both come from the launching intent and go to the fetch; each is null if its extra is
	 * missing.
	 */
	String partnerId, catId;
	

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_newslist);

		partnerId = getIntent().getStringExtra("partnerId");
		catId = getIntent().getStringExtra("catId");

		list = (ListView) findViewById(R.id.lvList);

		syncData();

		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setText(R.string.aktualnosci);
		ib_contextMenu.setTypeface(App.font_HNLight);

		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	void syncData() {
		new SyncTask().execute();
	}

	@Override
	protected void onDestroy() {
		// pDialog exists only once SyncTask has started; this closes a dialog still showing when
		// the activity is destroyed.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Rebuilds the adapter from the current arrayList, whatever the request or result code.
		fillData();

	}

	/**
	 * One fetch cycle: onPreExecute shows the dialog, doInBackground stores the array and a status
	 * in CODE, then onPostExecute or onCancelled handles it on the UI thread.
	 */
	class SyncTask extends NetHelper.AsyncTaskP<Void, Integer, Void> {

		// 10 = news loaded, 11 = no connection to the server
		int CODE;

		protected void onPreExecute() {

			// The themed dialog constructor is used from Honeycomb on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pDialog = new ProgressDialog(NewsListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				pDialog = new ProgressDialog(NewsListActivity.this);
			}

			pDialog.setMessage(getString(R.string.pobieranie_aktualnosci));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setProgress(0);
			pDialog.setIndeterminate(true);
			
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// cancel(false) does not stop the network call, but the task then ends in
					// onCancelled, so fillData is skipped.
					SyncTask.this.cancel(false);
					dialog.dismiss();
				}
			});
			pDialog.show();

			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				arrayList = NetHelper.GetNewsList(partnerId, catId, this);

				// A null array is treated like an exception, so CODE ends as 10 or 11 on every
				// path.
				if (arrayList != null) {

					CODE = 10;
				} else {
					CODE = 11;
				}

			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}

			return null;
		}

		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);

		}

		protected void onCancelled() {
			// The screen stays open with whatever list it had, empty on first load.
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			super.onCancelled();
		}

		protected void onPostExecute(Void result) {

			pDialog.dismiss();

			switch (CODE) {
			case 10:
				fillData();
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
				// On failure the screen closes after the message rather than showing an empty
				// list.
				finish();
				break;
			}

			super.onPostExecute(result);
		}

	}

	private void fillData() {

		// A new adapter over the same array is built on each call, rebinding all visible rows.
		ProviderAdapter cAdapter = new ProviderAdapter(getApplicationContext(), arrayList);
		list.setAdapter(cAdapter);

	}

	private class ProviderAdapter extends BaseAdapter {
		private JSONArray items;
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ProviderAdapter(Context context, JSONArray items) {
			this.items = items;
		}

		public int getCount() {
			return items.length();
		}

		public JSONObject getItem(int position) {
			JSONObject object = null;
			try {
				object = items.getJSONObject(position);
			} catch (Exception e) {
			}
			return object;
		}

		public long getItemId(int position) {
			return position;
		}

		// 0 = news item, 1 = category separator
		public int getItemViewType(int position) {
			// An element without an integer "separator" makes getInt throw, so it counts as 0. For
			// example, {"separator":1} gives a separator row and {"name":"x"} a news row.
			int type = 0;

			try {
				JSONObject n = items.getJSONObject(position);
				type = n.getInt("separator");
			} catch (Exception e) {
			}
			return type;
		}

		public int getViewTypeCount() {
			// With two types, the ListView hands getView only recycled views of the same type, so
			// a news row's holder is never reused for a separator.
			return 2;
		}

		View.OnClickListener contentClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the row position set in getView. The whole element is sent as a JSON
				// string, which NewsDetailsActivity parses from the "json" extra.
				int position = (Integer) v.getTag();
				Intent intent = new Intent(v.getContext(), NewsDetailsActivity.class);

				try {
					intent.putExtra("json", arrayList.getJSONObject(position).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				startActivity(intent);

			}
		};

		private class ViewHolder {
			public TextView name;
			public TextView desc;
			public ImageView icon;
			public LinearLayout llContent;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				vh = new ViewHolder();

				switch (this.getItemViewType(position)) {
				case 0:
					convertView = mInflater.inflate(R.layout.item_news, null);

					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					
					vh.desc = (TextView) convertView.findViewById(R.id.tvDesc);
					vh.icon=(ImageView) convertView.findViewById(R.id.icon);
					
					
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);

					break;
				case 1:
					convertView = mInflater.inflate(R.layout.item_newscat, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					
					// Separator rows have no description or icon, so these holder fields stay null
					// and only name and llContent are used for them.
					vh.desc =null;
					vh.icon=null;
					
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);

					break;
				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject c = getItem(position);
				int type = this.getItemViewType(position);

				switch (type) {
				case 0:

					vh.name.setText(c.getString("name"));
					vh.desc.setText(c.getString("desc"));

					String id = c.getString("id");
					// Tagging the icon with its news id lets a late LoadImageTask see whether the
					// row still shows that item.
					vh.icon.setTag(id);

					// Unlike the categories screen, getString is used here: a news element without
					// "icon" throws and is caught below, so that row's icon and click handler are
					// not set in this pass.
					String icon = c.getString("icon");

					if (imgs.containsKey(id)) {
						vh.icon.setImageBitmap(imgs.get(id));
					} else {

						if (icon.equals("")) {
							vh.icon.setImageResource(R.drawable.news2);
						} else {
							// The placeholder shows until decoding finishes.
							vh.icon.setImageResource(R.drawable.news2);
							LoadImageTask it = new LoadImageTask();
							it.execute(id, icon, vh.icon);
						}
					}

					vh.llContent.setOnClickListener(contentClick);
					// Separator rows get no click listener, so only news rows open details.
					vh.llContent.setTag(position);
					
					break;
					
				case 1:

					vh.name.setText(c.getString("name"));
					// For example, "#336699" gives that background with white text, and an empty
					// color gives a transparent background with black text. A missing "color" or
					// one Color.parseColor rejects throws and is caught below.
					if (c.getString("color").equals("")) {
						vh.llContent.setBackgroundColor(Color.TRANSPARENT);
						vh.name.setTextColor(Color.BLACK);
					} else {
						vh.llContent.setBackgroundColor(Color.parseColor(c.getString("color")));
						vh.name.setTextColor(Color.WHITE);
					}

					break;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Decodes one Base64 icon off the UI thread; parameters arrive as id, icon string, target
		 * ImageView.
		 */
		private class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

			String id, icon;
			View target;
			Bitmap decoded;

			@Override
			protected Bitmap doInBackground(Object... params) {
				Bitmap bitmap = null;

				target = (View) params[2];
				icon = (String) params[1];
				id = (String) params[0];

				try {

					if (!icon.equals("")) {

						try {

							// Invalid Base64 throws and is swallowed, and BitmapFactory returns
							// null for undecodable bytes, so either failure leaves decoded null.
							byte[] decodedString = Base64.decode(icon, Base64.DEFAULT);
							decoded = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							bitmap = decoded;

						} catch (Exception ex) {

						}

					}

				} catch (Exception ex) {

				}

				return bitmap;

			}

			@Override
			protected void onPostExecute(Bitmap result) {

				// If the view now shows another news id, the result is dropped and not cached.
				if (!id.equals(target.getTag())) {
					return;
				}
				if (decoded != null) {
					// Only successful decodes are cached; a failed icon is decoded again each time
					// its row is bound.
					imgs.put(id, decoded);
					((ImageView) target).setImageBitmap(decoded);
				} else {
					((ImageView) target).setImageResource(R.drawable.news2);
				}

			}
		};
	}

}
