/*
 * Flattens the directory database into one JSONArray and shows it in a list. Every Category row is
 * read, ordered by name, and each is followed by its Advertisement rows ordered by title; a "type"
 * of 1 marks a category heading and 0 an advertisement. An adapter with two view types draws
 * headings as plain separators and advertisements as clickable rows. Each advertisement row
 * carries its row id in the view tag for contentClick. onCreate also fills the shared App.loc from
 * the last GPS fix when nothing has set it yet.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * City directory: the categories of the second database, each followed by its advertisements.
 * An advertisement opens DescActivity with its _id as "advId".
 */
public class CategoryListActivity extends Activity {
	
	ListView categories;
	
	JSONArray catList = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_categories);
		categories = (ListView) findViewById(R.id.lvCategories);
		categories.setEmptyView(findViewById(R.id.tvCategoriesEmpty));
		
		fillData();
		
		// DescActivity measures the distance and the route from App.loc: the last GPS fix.
		if (App.loc == null)
			try {
				// getLastKnownLocation may return null when there is no fix. A missing location
				// permission lands in the catch. In both cases App.loc stays null.
				App.loc = App.locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		
		//DECORATION OF ACTIONBAR
		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setText(R.string.informator_miejski);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The tag is the Long set in getView from the row's "id". Only type 0 rows are wired to this
	 * listener, so the cast always meets a Long.
	 */
	OnClickListener contentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), DescActivity.class);
			// DescActivity reads it with getLongExtra.
			intent.putExtra("advId", (Long) v.getTag());
			startActivity(intent);
		}
	};
	
	private void fillData(){
		Cursor ccat = null;
		Cursor cadv = null;
		
		// Starting from a fresh array keeps a repeated call from appending a second copy of every
		// row.
		catList = new JSONArray();
		
		try{
			ccat = App.myWtAGMDbHelper.getOpenedDb().query("Category",
					new String[] { "_id", "Main_name" },
					null, null, null, null, "Main_name");
			
			while(ccat.moveToNext()){
				// type 1 is the category separator, type 0 an advertisement
				JSONObject cat = new JSONObject();
				cat.put("name", ccat.getString(1));
				cat.put("type", 1);
				catList.put(cat);
				
				// A separate cursor is opened for each category and closed once its rows are read.
				// Setting it to null afterwards keeps the finally block from closing the same
				// cursor twice.
				cadv = App.myWtAGMDbHelper.getOpenedDb().query("Advertisement",
						new String[] { "_id", "Title" },
						"Category_Id = ?", new String[] { ccat.getString(0) }, null, null, "Title");
				while(cadv.moveToNext()){
					JSONObject adv = new JSONObject();
					adv.put("name", cadv.getString(1));
					adv.put("id", cadv.getLong(0));
					adv.put("type", 0);
					catList.put(adv);
				}
				cadv.close();
				cadv = null;
			}
		}catch(Exception e){
			// Any failure stops the filling loop part-way. The rows added before it are still
			// shown.
			e.printStackTrace();
		}finally{
			if(ccat != null)
				ccat.close();
			if(cadv != null)
				cadv.close();
		}
		
		// The adapter reads the catList field on each call rather than holding its own copy, so it
		// is attached only after the array is complete.
		CategoryAdapter cAdapter = new CategoryAdapter(getApplicationContext());
		categories.setAdapter(cAdapter);
	}
	
	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public CategoryAdapter(Context context) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return catList.length();
		}
		
		@Override
		public JSONObject getItem(int position) {
			JSONObject it = null;
			try {
				it = catList.getJSONObject(position);
			} catch (Exception e) {
			}
			return it;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			int type = 0;
			try {
				// A row that cannot be read counts as type 0. Returned types must stay below
				// getViewTypeCount, so only 0 and 1 are valid here.
				type = catList.getJSONObject(position).getInt("type");
			} catch (Exception e) {
			}
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder vh = null;
			
			// Because getItemViewType and getViewTypeCount are overridden, a recycled convertView
			// always comes from a row of the same type. This keeps llContent non-null for type 0.
			if (convertView == null) {
				vh = new ViewHolder();
				switch (type) {
				case 0:
					convertView = mInflater.inflate(R.layout.item_city, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
					break;
				case 1:
					convertView = mInflater.inflate(R.layout.item_catseparator, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.name.setTypeface(App.font_HNLight);
					vh.llContent = null;
					break;
				}
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			try{
				JSONObject item = getItem(position);
				
				switch (type) {
				case 0:
					vh.name.setText(item.getString("name"));
					// The listener and the id are set on every bind, because a recycled row still
					// carries the previous advertisement's id.
					vh.llContent.setOnClickListener(contentClick);
					vh.llContent.setTag(item.getLong("id"));
					break;
				case 1:
					vh.name.setText(item.getString("name"));
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView name;
			LinearLayout llContent;
		}
	}
}
