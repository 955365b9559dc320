/*
 * Shows a two-page ViewFlipper. One page lists cities taken from tracks owned by "AGM" and the
 * other lists partners. fillData reads both lists from the app database and binds them through the
 * same CityAdapter. fillData runs on creation and again after every returning activity, and each
 * run replaces both JSON arrays and both adapters. Tapping a row opens either ViewPartnerActivity
 * or TracksListActivity, depending on whether the matching partner has a description; a return
 * with request code 0 may switch the shown page. City icons load on a background task and are
 * cached in imgs, while partner icons are decoded from app files during binding.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.ViewFlipper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityListActivity extends Activity {
    /**
     * Rows for the city page, rebuilt by fillData. Each object has type "city", the stored city
     * name "oname" and the display name "name".
     */
    JSONArray cityList=new JSONArray();
    /**
     * Rows for the partner page, rebuilt by fillData. contentPartnerClick indexes this array by
     * list position, so it must stay the array the partners adapter was built from.
     */
    JSONArray partnersList=new JSONArray();
    /**
     * Id of the partner found for the last tapped city, written by contentClick.
     */
    String partId;
    ListView cities;
    ListView partners;
    TextView tvCitiesEmpty;
    TextView tvPartnersEmpty;
    LinearLayout llNewTrack;
    private ViewFlipper viewFlipper;

    /**
     * X coordinate of the last ACTION_DOWN, compared on ACTION_UP to tell the swipe direction.
     */
    private float lastX;
    /**
     * Bitmap cache keyed by stored city name ("oname"). It is filled only in
     * DownloadImageTask.onPostExecute and read in getView. It is kept across fillData, so icons
     * are not loaded again after a refresh.
     */
    private Hashtable<String, Bitmap> imgs=new Hashtable<String, Bitmap>();

    /**
     * Page index from the "flipTo" extra, 0 when the extra is absent.
     */
    int flipTo=0;

    /**
     * Handles a tap on a city row by looking up Partner rows whose city equals the stored city
     * name; only the first match is used. A match with a non-empty desc opens ViewPartnerActivity
     * in mode 0. No match, or an empty or null desc, opens TracksListActivity for a result with
     * request code 0, which lets onActivityResult change the page.
     */
    View.OnClickListener contentClick = new View.OnClickListener() {
        public void onClick(View v) {
            Cursor p=null;
            // getView sets this tag to the city item. Its stored "oname" is matched here against
            // Partner.city; its display "name" goes on to the next screen.
            JSONObject c=(JSONObject) v.getTag();
            String city=c.optString("name");
            try{
                SQLiteDatabase db = App.myDbHelper.getOpenedDb();
                p=db.query("Partner", new String[]{"_id", "desc"}, "city = ?", new String[]{c.optString("oname")}, null, null, null);
                if(p.moveToNext()) {
                    partId=p.getString(0);
                    if(p.getString(1)!=null && !p.getString(1).equals("")) {
                        Intent intent = new Intent(v.getContext(), ViewPartnerActivity.class);
                        intent.putExtra("mode", 0);
                        intent.putExtra("city", city);
                        intent.putExtra("partnerId", partId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(v.getContext(), TracksListActivity.class);
                        intent.putExtra("mode", 0);
                        intent.putExtra("city", city);
                        startActivityForResult(intent, 0);
                    }
                } else {
                    Intent intent = new Intent(v.getContext(), TracksListActivity.class);
                    intent.putExtra("mode", 0);
                    intent.putExtra("city", city);
                    startActivityForResult(intent, 0);
                }


                p.close();
            }catch(Exception e) {

            } finally {
                if(p!=null)
                    p.close();

            }
        }
    };
    /**
     * Handles a tap on a partner row, whose tag is its position in partnersList. A partner with a
     * description opens ViewPartnerActivity in mode 4 and passes the id as "partnerId". Any other
     * partner opens TracksListActivity for a result with request code 1 and passes the id as "id"
     * instead.
     */
    View.OnClickListener contentPartnerClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                JSONObject p=partnersList.getJSONObject((Integer)v.getTag());
                if(p!=null) {
                    if(p.optString("desc")!=null && !p.optString("desc").equals("")) {
                        Intent intent = new Intent(v.getContext(), ViewPartnerActivity.class);
                        intent.putExtra("mode", 4);
                        intent.putExtra("city", p.getString("name"));
                        intent.putExtra("partnerId", p.getString("id"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(v.getContext(), TracksListActivity.class);
                        intent.putExtra("mode", 4);
                        intent.putExtra("city", p.getString("name"));
                        intent.putExtra("id", p.getString("id"));
                        startActivityForResult(intent, 1);
                    }
                }
            }catch(Exception e) {

            }
        }
    };
    /**
     * Bottom-bar tap: opens ServerFlipperListActivity and passes the index of the page now shown
     * as "page".
     */
    View.OnClickListener downloadGuideClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ServerFlipperListActivity.class);
            intent.putExtra("page", viewFlipper.getDisplayedChild());
            // Request code 0, as for the city rows: onActivityResult then selects the page that the
            // result code names. The partner rows use 1 and keep the current page.
            startActivityForResult(intent, 0);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cities);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        cities=(ListView)findViewById(R.id.lvCities);
        partners=(ListView)findViewById(R.id.lvPartners);
        tvCitiesEmpty=(TextView)findViewById(R.id.tvCitiesEmpty);

        tvPartnersEmpty=(TextView)findViewById(R.id.tvPartnersEmpty);
        flipTo=getIntent().getIntExtra("flipTo", 0);
        // Opens on the page the caller asked for.
        viewFlipper.setDisplayedChild(flipTo);

        // The lists and empty-state labels must be bound before this call, because fillData sets
        // their visibility and adapters.
        fillData();

        Button ib_contextMenu= (Button) findViewById(R.id.ib_contextMenu);
        ib_contextMenu.setText(R.string.przewodniki);
        ib_contextMenu.setTypeface(App.font_HNLight);
        llNewTrack= (LinearLayout)findViewById(R.id.llBottomBar);
        // The whole bottom bar acts as the download-guide button.
        llNewTrack.setOnClickListener(downloadGuideClick);

        ImageButton bttBack=(ImageButton)findViewById(R.id.bttBack);
        bttBack.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();

                    }
                }
        );

        // ibNext and ibPrev step through the flipper with opposite slide animations. Unlike
        // swipes, they do not check which page is shown.
        ImageButton ibNext=(ImageButton)findViewById(R.id.ibNext);
        ibNext.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        viewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_from_left);
                        viewFlipper.setOutAnimation(v.getContext(), R.anim.slide_out_to_right);
                        viewFlipper.showNext();
                    }
                }
        );
        ImageButton ibPrev=(ImageButton)findViewById(R.id.ibPrev);
        ibPrev.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        viewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_from_right);
                        viewFlipper.setOutAnimation(v.getContext(), R.anim.slide_out_to_left);
                        viewFlipper.showPrevious();
                    }
                }
        );
        TextView downloadTV = (TextView)findViewById(R.id.tvPoiOrder);
        downloadTV.setTypeface(App.font_HNLight);
    }

    /**
     * Turns a horizontal swipe into a page change. ACTION_DOWN records x and ACTION_UP compares
     * against it. A left-to-right move calls showNext unless page 0 is showing, a right-to-left
     * move calls showPrevious unless page 1 is showing, and an unchanged x does nothing. Only
     * touches that no child view consumed reach this method. Returning false reports the event as
     * not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchevent)
    {
        switch (touchevent.getAction())
        {
            // when user first touches the screen we get the x coordinate
            case MotionEvent.ACTION_DOWN:
            {
                lastX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                float currentX = touchevent.getX();

                // if left to right sweep event on screen
                if (lastX < currentX)
                {
                    // Example: a rightward swipe while page 1 shows calls showNext, while the same
                    // swipe on page 0 is ignored.
                    if(viewFlipper.getDisplayedChild()!=0){
                        viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
                        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
                        viewFlipper.showNext();
                    }
                }

                // if right to left sweep event on screen
                if (lastX > currentX)
                {
                    if(viewFlipper.getDisplayedChild()!=1) {
                        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
                        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
                        viewFlipper.showPrevious();
                    }
                }
                break;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
    /**
     * Request code 0 comes from city rows and the bottom bar. With it, a result code of 0 or 1
     * selects that page and any other result code leaves the page alone. Request code 1, from
     * partner rows, never changes the page. The data is reloaded after every return, whatever the
     * codes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && (resultCode == 1 || resultCode == 0)) {

            viewFlipper.setDisplayedChild(resultCode);
        }
        fillData();
    }

    /**
     * Rebuilds both lists from the database and binds fresh adapters. Cursors are closed in
     * finally. An exception is printed and stops the reading, but the rows gathered so far are
     * kept, and the empty-state labels and adapters are still set from them.
     */
    private void fillData() {
        Cursor ccities = null;
        Cursor partner = null;
        // Stored city names already added, used to keep one row per city.
        ArrayList<String> cc=new ArrayList<String>();
        cityList=new JSONArray();
        partnersList=new JSONArray();

        try {

            SQLiteDatabase db = App.myDbHelper.getOpenedDb();

            // Distinct over (city, _id), so a city appears once per track, with rows sorted by
            // city.
            ccities = db.query(true, "Track", new String[]{"city","_id"}, "owner = ?", new String[]{ "AGM" }, null, null, "city", null);
            while (ccities.moveToNext()) {
                // Tracks with an empty city name give no row.
                if(!ccities.getString(0).isEmpty()) {
                    JSONObject c=new JSONObject();
                    c.put("type","city");
                    // "oname" keeps the stored city name for deduplication, icon and partner
                    // lookup. "name" holds the text to display.
                    c.put("oname",ccities.getString(0));


                    // Outside the "pl" culture, the display name comes from TrackLocale for this
                    // track and locale. A track without such a row adds nothing, so a city is
                    // listed once any of its tracks has a translation. Example: a city has tracks
                    // 3 and 7 and only track 7 is localized; track 3 is skipped and the city
                    // enters with track 7's translated name.
                    if(!App.culture.equals("pl")) {
                        Cursor ltrack=App.myDbHelper.getOpenedDb().query("TrackLocale", null, "trackId = ? and locale = ?", new String[]{String.valueOf(ccities.getInt(1)), App.culture}, null, null, null);

                        if(ltrack.getCount()>0) {
                            ltrack.moveToFirst();

                            c.put("name", ltrack.getString(ltrack.getColumnIndex("city")));
                            if(!cc.contains(c.getString("oname"))) {
                                cityList.put(c);
                                cc.add(c.getString("oname"));
                            }

                        }
                        ltrack.close();

                    }else {
                        // Under "pl" the stored name is shown as it is.
                        c.put("name",ccities.getString(0));

                        if(!cc.contains(c.getString("oname"))) {
                            cityList.put(c);
                            cc.add(c.getString("oname"));
                        }


                    }
                }
            }
            ccities.close();

            // Partners are not deduplicated. The distinct set includes _id, so each partner with a
            // non-empty name gives one row, sorted by name.
            partner = db.query(true, "Partner", new String[]{"name", "icon","_id", "desc"}, null, null, null, null, "name", null);
            while (partner.moveToNext()) {
                if(!partner.getString(0).isEmpty()) {
                    JSONObject c=new JSONObject();
                    c.put("name",partner.getString(0));
                    c.put("type","partner");
                    c.put("icon", partner.getString(1));
                    c.put("id", partner.getString(2));
                    c.put("desc", partner.getString(3));
                    partnersList.put(c);
                }

            }
            partner.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ccities != null)
                ccities.close();
            if (partner != null)
                partner.close();

        }

        // Each empty-state label is shown only when its list has no rows.
        if (cityList.length() == 0) {
            tvCitiesEmpty.setVisibility(View.VISIBLE);
        } else {
            tvCitiesEmpty.setVisibility(View.GONE);
        }

        if (partnersList.length() == 0) {
            tvPartnersEmpty.setVisibility(View.VISIBLE);
        } else {
            tvPartnersEmpty.setVisibility(View.GONE);
        }

        // Both pages share CityAdapter, and each row's "type" field decides how it is drawn.
        CityAdapter cAdapter=new CityAdapter(getApplicationContext(),cityList);
        cities.setAdapter(cAdapter);

        CityAdapter pAdapter=new CityAdapter(getApplicationContext(),partnersList);
        partners.setAdapter(pAdapter);
    }

    /**
     * Serves one JSON array to a ListView. Items typed "city" use view type 0 and all others use
     * 1. Both types inflate item_city_with_icon and differ only in how the icon and the click
     * handler are set.
     */
    private class CityAdapter extends BaseAdapter {

        private JSONArray items;
        /**
         * Inflater taken from the enclosing activity.
         */
        private  LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public CityAdapter(Context context, JSONArray items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            //return number of items in list view
            return items.length();
        }

        @Override
        public JSONObject getItem(int position) {
            //return an item
            JSONObject obj=null;
            try {
                obj=items.getJSONObject(position);
            }catch(Exception e) {}
            return obj;
        }

        @Override
        public long getItemId(int position) {
            //return an ID of an item (here we return position)
            return position;
        }
        @Override
        public int getViewTypeCount() {
            // return the total number of view types in this adapter (cities and partners)
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // return the type of the view that will be returned by getView() at the specified position.
            int type=0;
            try {
                JSONObject o=items.getJSONObject(position);
                if(!o.getString("type").equals("city")) {
                    type=1;
                }
            }catch(Exception e) {}
            return type;
        }



        /**
         * Views of one inflated row, kept as the row's tag so that recycled rows skip
         * findViewById.
         */
        private  class ViewHolder {
            TextView name;
            ImageView icon;
            LinearLayout llContent;
        }

        /**
         * A row is inflated only when no recycled view is given. Both view types build the same
         * holder fields, so a recycled holder always has the views this method sets.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh=null;
            if (convertView == null) {
                vh = new ViewHolder();
                switch (getItemViewType(position)) {
                    case 0:
                    case 1:
                        convertView =mInflater.inflate(R.layout.item_city_with_icon, null);
                        vh.name = (TextView)convertView.findViewById(R.id.tvName);
                        vh.name.setTypeface(App.font_HNThin);
                        vh.icon=(ImageView)convertView.findViewById(R.id.icon);
                        vh.llContent=(LinearLayout)convertView.findViewById(R.id.llContent);

                        break;

                }
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }




            try {
                JSONObject c = getItem(position);


                switch (getItemViewType(position)) {
                    case 0:
                        vh.name.setText(c.getString("name"));
                        // The icon's tag records which city it shows. DownloadImageTask compares
                        // against this tag so that a late result for a recycled row is dropped.
                        vh.icon.setTag(c.getString("oname"));
                        if(imgs.containsKey(c.getString("oname"))) {
                            vh.icon.setImageBitmap(imgs.get(c.getString("oname")));
                        } else {
                            // Cache miss: the placeholder is shown while the icon loads in the
                            // background, keyed on the stored city name.
                            vh.icon.setImageResource(R.drawable.default_photo);
                            String name=c.getString("oname");
                            new DownloadImageTask().execute(name, vh.icon);
                        }
                        vh.llContent.setOnClickListener(contentClick);
                        // contentClick reads both city names back from this item.
                        vh.llContent.setTag(c);
                        break;
                    case 1:
                        vh.name.setText(c.getString("name"));
                        // Partner icons are decoded synchronously from the app's private files. An
                        // empty icon name or any open or decode failure shows the placeholder.
                        if(!c.getString("icon").isEmpty()) {
                            try {
                                FileInputStream fi = openFileInput(c.getString("icon"));
                                Bitmap b = BitmapFactory.decodeStream(fi);
                                vh.icon.setImageBitmap(b);
                                fi.close();
                            } catch (Exception e) {
                                vh.icon.setImageResource(R.drawable.default_photo);
                            }
                        } else {
                            vh.icon.setImageResource(R.drawable.default_photo);
                        }
                        vh.llContent.setOnClickListener(contentPartnerClick);
                        // Position tag, read back by contentPartnerClick.
                        vh.llContent.setTag(position);
                        break;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }



            return convertView;
        }
        /**
         * Looks up a city's icon through its tracks off the UI thread. The parameters are the
         * stored city name and the ImageView, and they are kept in fields for onPostExecute.
         */
        private class DownloadImageTask extends AsyncTask<Object, Void, Bitmap> {
            Bitmap  b;
            String iname;
            View v;



            /** The system calls this to perform work in a worker thread and
             * delivers it the parameters given to AsyncTask.execute() */
            protected Bitmap doInBackground(Object... params) {

                v=(View)params[1];
                iname=(String)params[0];
                Cursor ccities=null;
                try {
                    SQLiteDatabase db = App.myDbHelper.getOpenedDb();


                    // Distinct icon names from tracks of this city that are owned by "AGM" and
                    // have a non-empty icon.
                    ccities = db.query(true, "Track", new String[]{"icon"}, "city = ? and icon <> '' and owner = ?", new String[]{ iname, "AGM" }, null, null, null, null);
                    while (ccities.moveToNext()) {
                        if(!ccities.getString(0).isEmpty()) {
                            try {
                                // The first icon file that opens decides the result.
                                FileInputStream fi = openFileInput(ccities.getString(0));
                                b = BitmapFactory.decodeStream(fi);
                                fi.close();


                                return b;
                            }catch(Exception e) {
                                // A missing file passes on to the next track's icon.
                            }
                        }
                    }
                    ccities.close();

                }catch(Exception e) {

                }finally {
                    if(ccities!=null) ccities.close();
                }



                // No readable icon, or a database error, gives null, and the placeholder is then
                // shown.
                return null;
            }

            /** The system calls this to perform work in the UI thread and delivers
             * the result from doInBackground() */
            protected void onPostExecute(Bitmap result) {
                // The row was bound to another city while the icon loaded, so its icon must not be
                // replaced.
                if(!iname.equals(v.getTag()))
                    return;
                // A bitmap loaded for a view still showing the city is cached under the city name.
                // On failure nothing is cached, so the load is retried the next time the row is
                // bound.
                if(b!=null) {
                    imgs.put(iname,b);
                    ((ImageView)v).setImageBitmap(b);
                } else {
                    ((ImageView)v).setImageResource(R.drawable.default_photo);
                }
            }
        }

    }
}
