/*
 * Shows one point of interest full-screen, with a left navigation drawer that switches the content
 * pane between the point's HTML pages, a plain description, a comment list and a coupon. onCreate
 * picks the point by the intent's index from App.nearbyPois or App.tr and stores it in the static
 * poi field, which the description, comment and coupon fragments read. It then builds the drawer
 * items from the .html files in the point's folder, titled through index.txt, adds the optional
 * comment and coupon entries, and shows item 0. selectItem maps a tapped position to a fragment by
 * its position and label. The comments fragment fetches and posts through background tasks and
 * redraws its list from the local Comment table after each task finishes.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiDescActivityNav extends Activity{

	
	private TextView tvName;
	private ImageView ivIcon;
	/**
	 * Static so the static nested fragments can read the point chosen in onCreate. It is assigned
	 * only in onCreate, so those fragments depend on onCreate having run earlier in this process.
	 */
	static JSONObject poi;
	/**
	 * Index into whichever list nearbyPois selects; 0 when the intent carries no nr extra.
	 */
	private static int poiNr;
	private static long trackId;
	/**
	 * True when the point is taken from App.nearbyPois; such points also get no comments entry in
	 * the drawer.
	 */
	private static boolean nearbyPois = false;
	
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private CharSequence mDrawerTitle;

	private ImageButton ibDrawer;
	private CharSequence mTitle;
	private NavigationDrawerAdapter adapter;

	/**
	 * drawerItems and fileList share indices: entry i of fileList is the page for drawer entry i.
	 * Entries past fileList's size are the description, comments or coupon items.
	 */
	ArrayList<DrawerItem> drawerItems;
	ArrayList<String> fileList;

	/**
	 * Resolved once when the class loads, so App.context must already be set by then. selectItem
	 * recognises the comments and coupon entries by comparing labels with these two strings.
	 */
	private static String COMMENTS = App.context.getString(R.string.komentarze);
	private static String COUPON = App.context.getString(R.string.kupon_rabatowy);

	/**
	 * A position below fileList's size opens that HTML page unless the file is index.html.
	 * Position 0 otherwise gets the plain description, and later rows are matched by label.
	 * Example: files a.html and b.html with both extra entries give a, b, comments, coupon.
	 * Tapping position 2 fails the first test (2 is not below 2) and the second, then matches
	 * COMMENTS.
	 */
	private void selectItem(int position) {
		if (position < fileList.size() && !fileList.get(position).endsWith("index.html")) {
			Fragment fragment = new HtmlFragment();
			Bundle args = new Bundle();
			args.putString("fname", fileList.get(position));
			fragment.setArguments(args);
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		else if (position == 0 ){
			Fragment fragment = new noHtmlFragment();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		else if (drawerItems.get(position).ItemName.equals(COMMENTS)){
			Fragment fragment = new PoiCommentsFragment();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		else if (drawerItems.get(position).ItemName.equals(COUPON)){
			Fragment fragment = new PoiCouponFragment();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		// Runs for every position, including one no branch handled, so the highlight moves to the
		// tapped row in all cases.
		adapter.setSelectedItem(position);
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	private File[] file;
	/**
	 * Case-insensitive, so Page.HTML is accepted as well as page.html.
	 */
	FilenameFilter htmlFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".html");
		}
	};
	
	@Override
	public
	boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // The activity is finished, and the key is still passed to the superclass, which sees a
	    // finishing activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView so the layout is laid out full-screen from
		// the start.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_poidesc_nav);
		tvName = (TextView) findViewById(R.id.tvName);
		ivIcon = (ImageView)findViewById(R.id.ivIcon);
		ibDrawer = (ImageButton)findViewById(R.id.ibDrawer);
		drawerItems = new ArrayList<DrawerItem>();
		fileList = new ArrayList<String>();
		
		// Missing extras fall back to the route list, index 0 and trackId -1.
		nearbyPois = getIntent().getBooleanExtra("nearbyPois", false);
		poiNr = getIntent().getIntExtra("nr", 0);
		trackId = getIntent().getLongExtra("trackId", -1);
		
		// Any JSONException below jumps to the final catch, so the drawer, its listeners and the
		// initial selection are skipped whenever a required key is missing.
		try {
			if (nearbyPois)
				poi = App.nearbyPois.getJSONObject(poiNr);
			else
				poi = App.tr.getJSONArray("pois").getJSONObject(poiNr);
			tvName.setText(poi.getString("name"));
			// An absent or empty icon, or the default photo name, leaves whatever image the layout
			// supplies.
			if (poi.has("icon") && !poi.getString("icon").isEmpty() && ! poi.getString("icon").equals("default_photo.png"))
			{
				try {
					// Only the last path segment is used, so the image must sit directly in the
					// app's private files folder. Any read or decode failure shows the default
					// photo instead.
					FileInputStream fi = openFileInput(new File(poi.getString("icon")).getName());
					ivIcon.setImageBitmap(BitmapFactory.decodeStream(fi));
					fi.close();
				} catch (Exception e) {
					ivIcon.setImageResource(R.drawable.default_photo);
				}
			}
			
			// Each point keeps its pages in a folder named by its sourceId under the files
			// directory.
			File dir = new File(getFilesDir() + File.separator+poi.getString("sourceId") + File.separator);
			// listFiles returns null when the folder is missing, and it gives no guaranteed order,
			// so drawer order follows whatever the file system returns.
			file = dir.listFiles(htmlFilter);
			Dictionary<String, String> indexMap = new Hashtable<String, String>();
			
			// index.txt holds optional drawer titles, one per line, as a file name, a tab, then
			// the title.
			File f = new File(getFilesDir() + File.separator + poi.getString("sourceId") + File.separator + "index.txt");
			if (f.exists()) {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
					String line; 
					boolean firstLine = true;
				    while ((line = br.readLine()) != null) {
				       String[] sep;
				       // A leading U+FEFF byte order mark would otherwise become part of the first
				       // file name key and stop it matching.
				       if (firstLine && line.startsWith("\uFEFF")) {
				    	   line = line.substring(1);
				       }
				       sep = line.split("\\t");
				       // A blank line or a line without a tab names no title and is skipped.
				       if (sep.length < 2) continue;
				       // Keys are trimmed and lowercased to match the lookup below. For example,
				       // the line "Intro.HTML<tab>Welcome" stores intro.html mapped to Welcome.
				       indexMap.put(sep[0].trim().toLowerCase(), sep[1]);
				    }
				    br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			    
			}
			
			if (file != null)
			for (int i = 0; i < file.length; i++) {
				// With the example above, intro.html is labelled Welcome. A page absent from the
				// index, such as Map.html, is labelled map.
				if (indexMap.get(file[i].getName().trim().toLowerCase()) != null)
					drawerItems.add(new DrawerItem(indexMap.get(file[i].getName().trim().toLowerCase()).toString(), R.drawable.ic_action_view_as_list, R.drawable.sel_ic_action_view_as_list));
				else
					drawerItems.add(new DrawerItem(file[i].getName().trim().toLowerCase().replace(".html", ""), R.drawable.ic_action_view_as_list, R.drawable.sel_ic_action_view_as_list));
				// Added in the same loop as the label, so both lists stay index-aligned.
				fileList.add(file[i].getPath());
			}

			// With no pages, the description entry takes position 0, which selectItem routes to
			// the plain description fragment.
			if (fileList.size() == 0)
				drawerItems.add(new DrawerItem(getString(R.string.opis_punktu), R.drawable.ic_action_view_as_list, R.drawable.sel_ic_action_view_as_list));

			// Comments are offered only for points that are not from the nearby list and whose
			// owner is neither of these two values.
			if (!nearbyPois && !App.tr.getString("owner").equals("AUTOMATOR") && !App.tr.getString("owner").equals("AGM"))
				drawerItems.add(new DrawerItem(COMMENTS, R.drawable.ic_action_chat, R.drawable.sel_ic_action_chat));
			
			// A couponId of -1, 0 or empty counts as no coupon, so no coupon entry is added.
			if (poi.has("couponId") && !poi.getString("couponId").equals("-1") && !poi.getString("couponId").equals("") && !poi.getString("couponId").equals("0"))
				drawerItems.add(new DrawerItem(COUPON, R.drawable.ic_action_new_event, R.drawable.sel_ic_action_new_event));
			String[] osArray = new String[drawerItems.size()];

			adapter = new NavigationDrawerAdapter(this,R.layout.drawer_list_item, drawerItems);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			// A transparent scrim leaves the content underneath undimmed while the drawer is open.
			mDrawerLayout.setScrimColor(Color.TRANSPARENT);

			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			mDrawerList.setAdapter(adapter);

			// Set the list's click listener
			mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {

					selectItem(pos);
					mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener(){
						public void onDrawerClosed(View drawerView) {
							super.onDrawerClosed(drawerView);
						}
					});

					mDrawerLayout.closeDrawer(mDrawerList);                        

				} });

			// Starts on the first HTML page. If there is none, or the first one is index.html, it
			// starts on the plain description.
			selectItem(0);
			
			// The image button toggles the drawer open or closed depending on its current state.
			ibDrawer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mDrawerLayout.isDrawerOpen(mDrawerList))
						mDrawerLayout.closeDrawer(mDrawerList);
					else
						mDrawerLayout.openDrawer(mDrawerList);
				}
			});
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Shows the coupon whose id is stored in the point, loading its image file name and text from
	 * the local Coupon table.
	 */
	public static class PoiCouponFragment extends Fragment {

		private int couponId;
		ImageView ivCoupon;
		TextView tvDesc;
		public PoiCouponFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_coupon, container, false);
			try {
				// If the key is missing or not numeric, couponId stays 0 and the query below looks
				// up id 0.
				couponId = poi.getInt("couponId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			tvDesc = (TextView)rootView.findViewById(R.id.tvDesc);
			ivCoupon = (ImageView)rootView.findViewById(R.id.ivCoupon);
			
			fillData();
			
			return rootView;
		}
		
		private void fillData()
		{
			try
			{
				JSONObject coupon = new JSONObject();
				Cursor ccoupon = null;
				try
				{
					ccoupon = App.myDbHelper.getOpenedDb().query("Coupon", null, "_id = ?", new String[] {String.valueOf(couponId)}, null, null, null);
					
					// When no row matches, moveToFirst returns false and the getString calls
					// throw. The catch then absorbs this, leaving both views empty.
					ccoupon.moveToFirst();
					
					String cimg = ccoupon.getString(ccoupon.getColumnIndex("image"));
					// The image column holds a file name in the app's files folder; an empty value
					// shows no picture.
					if (!cimg.isEmpty())
					{
						FileInputStream fi = getActivity().openFileInput(cimg);
						ivCoupon.setImageBitmap(BitmapFactory.decodeStream(fi));
						fi.close();
					}
					tvDesc.setText(ccoupon.getString(ccoupon.getColumnIndex("text")));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The cursor is closed on success and on failure.
					if (ccoupon != null)
						ccoupon.close();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Lists the comments for the point's sourceId and lets the user add one. GetCommentsTask runs
	 * each time the view is created, PostCommentsTask runs after the dialog's confirm button is
	 * pressed, and both end by rebuilding the list from the local table.
	 */
	public static class PoiCommentsFragment extends Fragment {

		private int poiId;
		ListView comments;
		/**
		 * Holds one object per row with username, date and text. fillData replaces it, and
		 * CommentAdapter reads it through getCount and getItem.
		 */
		JSONArray commentsList = new JSONArray();
		Button addComment;
		Dialog dialog;
		String ctext;
		/**
		 * Shared by both tasks; each one creates its own dialog in onPreExecute and dismisses it
		 * in onPostExecute.
		 */
		ProgressDialog pDialog;
		
		public PoiCommentsFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_comments, container, false);
			comments = (ListView)rootView.findViewById(R.id.lvComments);
			
			try {
				// If sourceId is missing, poiId stays 0 and comments are requested and listed for
				// id 0.
				poiId = poi.getInt("sourceId");
			} catch (JSONException e) {}
			
			new GetCommentsTask().execute();
			
			addComment = (Button)rootView.findViewById(R.id.bttAddComment);
			addComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_comment);
					dialog.show();
					Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
					dialog_btn_yes.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The keyboard is hidden first so it does not stay up after the dialog
							// closes.
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							try
							{
								EditText etComment = (EditText) dialog.findViewById(R.id.etComment);
								// Stored in a field because PostCommentsTask reads ctext from the
								// fragment. It must be set before execute.
								ctext = etComment.getText().toString();
								new PostCommentsTask().execute();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							// The dialog closes immediately, and the task's own progress dialog
							// takes over.
							dialog.dismiss();
						}
					});

					Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
					dialog_btn_no.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
			return rootView;
		}
		
		/**
		 * Rebuilds commentsList from the Comment rows for poiId, sorted by the date column in
		 * descending order. It then installs a fresh adapter, so the list always reflects the
		 * local table. A query error leaves the rows read before it.
		 */
		private void fillData()
		{
			commentsList = new JSONArray();
			Cursor ccomments = null;
			try
			{
				ccomments = App.myDbHelper.getOpenedDb().query("Comment", null, "poiId = ?", new String[] {String.valueOf(poiId)}, null, null, "date desc");
				while (ccomments.moveToNext())
				{
					JSONObject comment = new JSONObject();
					comment.put("username", ccomments.getString(ccomments.getColumnIndex("username")));
					comment.put("date", ccomments.getString(ccomments.getColumnIndex("date")));
					comment.put("text", ccomments.getString(ccomments.getColumnIndex("text")));
					commentsList.put(comment);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (ccomments != null)
					ccomments.close();
			}
			
			CommentAdapter ownAdapter = new CommentAdapter(getActivity().getApplicationContext());
			comments.setAdapter(ownAdapter);
		}
		
		/**
		 * Adapter over commentsList with a single row layout, reusing rows through the ViewHolder
		 * stored in each view's tag.
		 */
		private class CommentAdapter extends BaseAdapter
		{
			private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			private class ViewHolder
			{
				TextView nick;
				TextView date;
				TextView text;
			}

			@Override
			public int getViewTypeCount()
			{
				return 1;
			}

			@Override
			public int getItemViewType(int position)
			{
				return 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ViewHolder vh;
				// Views are inflated and looked up only for a new row; recycled rows reuse the
				// holder from their tag.
				if (convertView == null)
				{
					vh = new ViewHolder();
					switch (getItemViewType(position))
					{
					case 1:
						convertView = mInflater.inflate(R.layout.item_comment, null);
						vh.nick = (TextView) convertView.findViewById(R.id.tvNick);
						vh.date = (TextView) convertView.findViewById(R.id.tvDate);
						vh.text = (TextView) convertView.findViewById(R.id.tvText);
						break;

					default:
						break;
					}
					convertView.setTag(vh);
				}
				else
				{
					vh = (ViewHolder) convertView.getTag();
				}

				// If the item cannot be read, the exception is caught and the row is returned with
				// whatever text it already shows.
				try
				{
					JSONObject item = getItem(position);

					switch (getItemViewType(position))
					{
					case 1:
						vh.nick.setText(item.getString("username"));
						vh.date.setText(item.getString("date"));
						vh.text.setText(item.getString("text"));
						break;
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return convertView;
			}

			/**
			 * The context argument is not used; the inflater is obtained from the fragment's
			 * activity when the adapter is created.
			 */
			public CommentAdapter(Context context)
			{
			}

			@Override
			public int getCount()
			{
				return commentsList.length();
			}

			@Override
			public JSONObject getItem(int position)
			{
				JSONObject object = null;
				try
				{
					// Returns a copy parsed from the element's string form, or null if the
					// position is out of range.
					object = new JSONObject(commentsList.getString(position));
				}
				catch (Exception e)
				{
				}
				return object;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}
		}

		/**
		 * Sends ctext for poiId under App.Login. CODE is 10 on success and 11 when the call
		 * returns false or throws.
		 */
		class PostCommentsTask extends NetHelper.AsyncTaskP<Void, Integer, Void>
		{
			int CODE;

			@Override
			protected void onPreExecute()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					pDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
				else
					pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage("Przesy\ufffdanie komentarzy ...");
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setProgress(0);
				// The bar starts indeterminate; the first onProgressUpdate switches it to a
				// determinate bar showing the published value.
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(true);
				pDialog.setCanceledOnTouchOutside(false);
				// Cancelling with back calls cancel(false), so the running call is not
				// interrupted, and then closes the dialog.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancel(false);
						dialog.dismiss();
					}
				});
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					if (NetHelper.PostComment(poiId, App.Login, ctext))
						CODE = 10;
					else
						CODE = 11;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					CODE = 11;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				pDialog.setIndeterminate(false);
				pDialog.setProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onCancelled()
			{
				Toast.makeText(getActivity(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result)
			{
				pDialog.dismiss();
				// Only failure (11) shows a message; success is silent.
				switch (CODE)
				{
				case 11:
				{
					Toast.makeText(getActivity(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
					break;
				}
				}
				// The list is reloaded even after a failure, showing the comments already stored
				// locally.
				fillData();
				super.onPostExecute(result);
			}
		}
		
		/**
		 * Fetches the comments for poiId through NetHelper.GetComments, which is given this task.
		 * CODE is 10 on success and 11 on failure, as in PostCommentsTask.
		 */
		class GetCommentsTask extends NetHelper.AsyncTaskP<Void, Integer, Void>
		{
			int CODE;

			@Override
			protected void onPreExecute()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					pDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
				else
					pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(getString(R.string.pobieranie_komentarzy));
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setProgress(0);
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(true);
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancel(false);
						dialog.dismiss();
					}
				});
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					if (NetHelper.GetComments(poiId, this))
						CODE = 10;
					else
						CODE = 11;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					CODE = 11;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				pDialog.setIndeterminate(false);
				pDialog.setProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onCancelled()
			{
				Toast.makeText(getActivity(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result)
			{
				pDialog.dismiss();
				switch (CODE)
				{
				case 11:
				{
					Toast.makeText(getActivity(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
					break;
				}
				}
				// Rebuilds the list from the local table whatever CODE is.
				fillData();
				super.onPostExecute(result);
			}
		}

	}


	
	/**
	 * Plain description page showing the point's name and its text over a darkened copy of its
	 * icon as the background.
	 */
	public static class noHtmlFragment extends Fragment {

		TextView tvDesc;
		TextView tvName;
		LinearLayout llBackground;
		
		public noHtmlFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_desc, container, false);
						
			tvDesc = (TextView)rootView.findViewById(R.id.tvDesc);
			tvName = (TextView)rootView.findViewById(R.id.tvName);
			llBackground = (LinearLayout)rootView.findViewById(R.id.llBackground);
			
			tvName.setText(poi.optString("name"));
			
			// An HTML mainTemplate takes priority and is rendered through Html.fromHtml; otherwise
			// desc is shown as plain text.
			String mt = poi.optString("mainTemplate", "");
			if (!mt.equals(""))
				tvDesc.setText(Html.fromHtml(mt));
			else
				tvDesc.setText(poi.optString("desc", ""));
			
			try
			{
				// Uses contains, so any icon path that includes default_photo.png is skipped, not
				// only the bare name.
				if (poi.has("icon") && !poi.getString("icon").isEmpty() && !poi.getString("icon").contains("default_photo.png"))
				{
					
					try {
						// Strips the absolute files-folder prefix so openFileInput gets a relative
						// name. For example, /data/data/com.jalvavex.arguido/files/p.jpg becomes
						// p.jpg.
						FileInputStream fi = App.context.openFileInput(poi.getString("icon").replace("/data/data/com.jalvavex.arguido/files/", ""));
						Bitmap b = App.fastblur(BitmapFactory.decodeStream(fi), 15);
						fi.close();
						// The icon is drawn in MULTIPLY mode over a grey fill of 180, which scales
						// each channel by 180/255. A white pixel (255) becomes 180, and a mid-grey
						// 128 becomes about 90.
						Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
					    Canvas tempCanvas = new Canvas(result);
					    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
					    tempCanvas.drawRGB(180,180,180);
					    tempCanvas.drawBitmap(b, 0, 0, paint);
					    BitmapDrawable bd = new BitmapDrawable(result);
					    // b can be recycled here because its pixels have already been drawn into
					    // result.
					    b.recycle();
					    llBackground.setBackgroundDrawable(bd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {}
			return rootView;
		}
	}
	
	/**
	 * Shows one HTML page, whose absolute path arrives in the fname argument set by selectItem.
	 */
	public static class HtmlFragment extends Fragment {
		WebView wView;
		public HtmlFragment() {
		
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_htmldesc, container, false);
			
			
			String file = getArguments().getString("fname");
			
			wView = (WebView)rootView.findViewById(R.id.webView);
			File f = new File(file);
			// Only an existing regular file is loaded; otherwise the WebView stays blank.
			if (f.isFile())
			{
				wView.loadUrl("file:///"+file);
				wView.getSettings().setSaveFormData(true);
				wView.getSettings().setBuiltInZoomControls(true);
			}
			return rootView;
		}
	}


	/**
	 * One drawer row: its label, its normal icon and the icon shown while the row is selected.
	 */
	public class DrawerItem {
		String ItemName;
		int imgResID;
		int selImgResID;

		public DrawerItem(String itemName, int imgResID, int selImgResID) {
			super();
			ItemName = itemName;
			this.imgResID = imgResID;
			this.selImgResID = selImgResID;
		}
		public String getItemName() {
			return ItemName;
		}
		public void setItemName(String itemName) {
			ItemName = itemName;
		}
		public int getImgResID() {
			return imgResID;
		}
		public void setImgResID(int imgResID) {
			this.imgResID = imgResID;
		}
		public int getSelImgResID() {
			return selImgResID;
		}
		public void setSelImgResID(int selImgResID) {
			this.selImgResID = selImgResID;
		}
	}

	/**
	 * Renders drawer rows and highlights the row at mSelectedItem, which selectItem updates on
	 * each choice.
	 */
	public static class NavigationDrawerAdapter extends ArrayAdapter<DrawerItem> {

		Context context;
		List<DrawerItem> drawerItemList;
		int layoutResID;
		/**
		 * Defaults to 0, matching the selectItem(0) call made in onCreate.
		 */
		private int mSelectedItem;

		public int getSelectedItem()
		{
			return mSelectedItem;
		}

		public void setSelectedItem(int selectedItem)
		{
			this.mSelectedItem = selectedItem;
		}

		public NavigationDrawerAdapter(Context context, int layoutResourceID,
				List<DrawerItem> listItems) {

			super(context, layoutResourceID, listItems);
			this.drawerItemList = listItems;
			this.layoutResID = layoutResourceID;
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;  
			DrawerItemHolder drawerHolder;

			if (view == null) {
				// The context is cast to Activity, so the adapter must be built with an Activity,
				// as onCreate does.
				LayoutInflater inflater =  ((Activity)context).getLayoutInflater();
				drawerHolder = new DrawerItemHolder();
				view = inflater.inflate(layoutResID, parent, false);
				drawerHolder.ItemName = (TextView)view.findViewById(R.id.text);

				drawerHolder.icon = (ImageView)view.findViewById(R.id.icon);

				view.setTag(drawerHolder);

			} else {
				drawerHolder = (DrawerItemHolder)view.getTag();

			}

			DrawerItem dItem = this.drawerItemList.get(position);

			drawerHolder.ItemName.setText(dItem.getItemName());

			// The selected row gets green text and its selected icon; all other rows get white
			// text and their normal icon.
			if (position == mSelectedItem) {
				drawerHolder.ItemName.setTextColor(0xFF70AD47);
				drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(dItem.getSelImgResID()));
			}
			else
			{
				drawerHolder.ItemName.setTextColor(getContext().getResources().getColor(android.R.color.white));
				drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(dItem.getImgResID()));
			}

			return view;
		}

		/**
		 * Caches a row's label and icon views so recycled rows skip findViewById.
		 */
		private static class DrawerItemHolder {
			TextView ItemName;

			ImageView icon;
		}

	}
}
