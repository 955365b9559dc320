/*
 * Shows a two-page swipeable screen with a city list and a partner list downloaded from the
 * server, and opens TrackDownloadListActivity for the row the user taps. onCreate shows the page
 * named by the "page" extra and calls fillData, which runs CityListTask. That task downloads a
 * JSON object into cp in the background under a progress dialog, then fills both ListViews through
 * CityAdapter. A tapped row starts the next screen with the row's text as "city" and "AGM" or
 * "PARTNER" as "user", and each return from it reloads the lists. Every page change, by button or
 * by swipe, sets the activity's result code to the index of the shown page.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerFlipperListActivity extends Activity {
    private ViewFlipper viewFlipper;
    private float lastX;
    long trackId;
    String importId;
    ProgressDialog pDialog;
    Dialog dialog;
    ListView cities;
    ListView partners;
    LinearLayout llNewTrack;
    TextView tvEmpty;
    TextView tvPartnersEmpty;
    JSONArray cityList = new JSONArray();
    JSONArray partnersList =  new JSONArray();
    /**
     * Written by CityListTask.doInBackground on the worker side and read in onPostExecute, so it
     * holds the latest downloaded object with "cities" and "partners" arrays.
     */
    JSONObject cp =  new JSONObject();

    /**
     * Each call starts a fresh task, which opens a new progress dialog and replaces pDialog; it
     * runs from onCreate and again after every return from the next screen.
     */
    void fillData() {
        new CityListTask().execute();
    }

    /**
     * The view's tag is the row string that CityAdapter.getView stored on it, so the tapped city
     * name travels as the "city" extra.
     */
    OnClickListener cityClick = new OnClickListener() {
        public void onClick(View v) {
            // NEXT SCREEN
            Intent intent = new Intent(v.getContext(), TrackDownloadListActivity.class);
            // SENDING DATA TO NEXT ACTIVITY
            intent.putExtra("city", (String) v.getTag());
            intent.putExtra("user", "AGM");
            // Request code 0 is never checked; onActivityResult reloads the lists whatever comes
            // back.
            startActivityForResult(intent, 0);
        }
    };

    OnClickListener partnerClick = new OnClickListener() {
        public void onClick(View v) {
            // NEXT SCREEN
            Intent intent = new Intent(v.getContext(), TrackDownloadListActivity.class);
            // SENDING DATA TO NEXT ACTIVITY
            intent.putExtra("city", (String) v.getTag());
            // Same as cityClick, but marks the list as the partner list, so the next screen gets
            // "PARTNER" as "user".
            intent.putExtra("user", "PARTNER");
            startActivityForResult(intent, 0);
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_flipper);
        viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
        cities = (ListView) findViewById(R.id.lvCities);
        partners = (ListView) findViewById(R.id.lvPartners);
        tvPartnersEmpty = (TextView) findViewById(R.id.tvPartnersEmpty);

        // Missing extra means page 0. For example, "page" = 1 opens the second child, and the
        // result code is 1 even if the user never flips.
        int position = getIntent().getIntExtra("page", 0);
        viewFlipper.setDisplayedChild(position);
        setResult(position);

        fillData();

        Button ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
        ib_contextMenu.setTypeface(App.font_HNLight);
        ib_contextMenu.setText(R.string.przewodniki);
        ImageButton bttBack = (ImageButton)findViewById(R.id.bttBack);
        bttBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // showNext wraps past the last child back to the first, so this button cycles pages; the
        // result code follows the shown child.
        ImageButton ibNext = (ImageButton)findViewById(R.id.ibNext);
        ibNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFlipper.setInAnimation(view.getContext(), R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(view.getContext(), R.anim.slide_out_to_right);
                // The animations are set before the flip because the ViewFlipper uses them on the
                // change that follows.
                viewFlipper.showNext();
                setResult(viewFlipper.getDisplayedChild());
            }
        });
        ImageButton ibPrev = (ImageButton)findViewById(R.id.ibPrev);
        ibPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFlipper.setInAnimation(view.getContext(), R.anim.slide_in_from_right);
                viewFlipper.setOutAnimation(view.getContext(), R.anim.slide_out_to_left);
                viewFlipper.showPrevious();
                setResult(viewFlipper.getDisplayedChild());
            }
        });

        }

    @Override
    protected void onDestroy() {
        // The dialog may still be showing if the activity is destroyed while a task runs, so it is
        // dismissed here first.
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Only the down and up events are used: the x on down is stored, and the x on up decides
        // the swipe direction; movement in between is ignored.
        switch (touchevent.getAction()) {
        // when user first touches the screen we get x and y coordinate
        case MotionEvent.ACTION_DOWN: {
            lastX = touchevent.getX();
            break;
        }
        case MotionEvent.ACTION_UP: {
            float currentX = touchevent.getX();

            // Handling left to right screen swap.
            if (lastX < currentX) {
                if (viewFlipper.getDisplayedChild() == 0)
                    break;

                // Next screen comes in from left.
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
                // Current screen goes out from right.
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);

                // Display next screen.
                viewFlipper.showNext();
                setResult(viewFlipper.getDisplayedChild());
            }
            // Handling right to left screen swap.
            if (lastX > currentX) {
                // Example: down at x=300, up at x=100 on page 0 calls showPrevious; on page 1 the
                // swipe is ignored.
                if (viewFlipper.getDisplayedChild() == 1)
                    break;
                // Next screen comes in from right.
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
                // Current screen goes out from left.
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);

                // Display previous screen.
                viewFlipper.showPrevious();
                setResult(viewFlipper.getDisplayedChild());
            }
            break;
            }
        }
        // False reports that the activity did not consume the event.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request and result codes are ignored; every return from the next screen downloads the
        // lists again under a new progress dialog.
        fillData();
    }

    class CityListTask extends NetHelper.AsyncTaskP<Void, Integer, Void> {

        /**
         * 10 means cp was received and 11 means the download failed; it is set in doInBackground
         * and read in onPostExecute.
         */
        int CODE;

        @Override
        protected void onPreExecute() {
            // The Holo light theme constant is only passed on Honeycomb or later; older devices
            // get the default dialog.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                pDialog = new ProgressDialog(ServerFlipperListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            } else {
                pDialog = new ProgressDialog(ServerFlipperListActivity.this);
            }
            pDialog.setMessage(getString(R.string.pobieranie_listy_miast_z_przewodnikami));
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // The dialog starts indeterminate and turns into a bar only when the first progress
            // value arrives in onProgressUpdate.
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(true);
            pDialog.setCanceledOnTouchOutside(false);
            // Cancelling the dialog asks the task to stop with cancel(false), which does not
            // request an interrupt of the running download, and closes the dialog itself.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    CityListTask.this.cancel(false);
                    dialog.dismiss();
                }
            });
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A null result and any thrown exception both end as code 11, which closes the
                // screen in onPostExecute.
                cp = NetHelper.GetCitiesAndPartners(this);
                if (cp != null) {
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

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The first value published switches the bar from indeterminate to a definite
            // position; later values only move it.
            pDialog.setIndeterminate(false);
            pDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            // A cancelled download closes the activity as well, after a long toast.
            Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
            finish();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the switch, so it closes on both success and failure.
            pDialog.dismiss();
            switch (CODE) {
                case 10:
                    // Only the partner list has an empty-state text; an empty partner array shows
                    // tvPartnersEmpty and a non-empty one hides it.
                    try {if (cp.getJSONArray("partners").length() == 0) {
                        tvPartnersEmpty.setVisibility(View.VISIBLE);
                    } else {
                        tvPartnersEmpty.setVisibility(View.GONE);
                    }
                    // New adapters replace the old ones on every successful load; the boolean
                    // picks which click listener the rows get.
                    CityAdapter cAdapter = new CityAdapter(getApplicationContext(), cp.getJSONArray("cities"), false);
                    CityAdapter pAdapter = new CityAdapter(getApplicationContext(), cp.getJSONArray("partners"), true);
                    cities.setAdapter(cAdapter);
                    partners.setAdapter(pAdapter);}
                    catch (Exception ex){}
                    break;
                case 11:
                    Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
                    // A failed download shows a toast and then closes the screen, so nothing is
                    // shown with empty lists.
                    finish();
                    break;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Adapts a JSONArray of strings to rows of item_city; the partners flag decides whether a tap
     * goes out as a city or as a partner.
     */
    private class CityAdapter extends BaseAdapter {
        private JSONArray items;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private boolean partners = false;

        public CityAdapter(Context context, JSONArray items, boolean partners) {
            this.items = items;
            this.partners = partners;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public String getItem(int position) {
            // Stays null when the element at this position cannot be read as a string; getView
            // then shows that row with null text.
            String value = null;
            try {
                value = items.getString(position);
            } catch (Exception ex) {
            }
            return value;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the array elements carry no id of their own.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        private class ViewHolder {
            TextView name;
            LinearLayout llContent;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already holds its ViewHolder in its tag, so views are looked up only
            // when a row is inflated for the first time.
            View v = convertView;
            ViewHolder vh;

            if (v == null) {
                vh = new ViewHolder();
                // getItemViewType always returns 1, so case 1 is the only branch and every row
                // uses item_city.
                switch (getItemViewType(position)) {
                    case 1:
                        v = mInflater.inflate(R.layout.item_city, null);
                        vh.name = (TextView) v.findViewById(R.id.tvName);
                        vh.llContent = (LinearLayout) v.findViewById(R.id.llContent);
                        break;
                }
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }
            try {
                String s = getItem(position);
                switch (getItemViewType(position)) {
                    case 1:
                        vh.name.setText(s);
                        // The listener and tag are set on every bind, because a recycled row may
                        // last have shown another string or belonged to the other list.
                        if (partners){vh.llContent.setOnClickListener(partnerClick);}
                        else {vh.llContent.setOnClickListener(cityClick);}
                        // This tag is the value the click listeners read and send as the "city"
                        // extra.
                        vh.llContent.setTag(s);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }

    }
}
