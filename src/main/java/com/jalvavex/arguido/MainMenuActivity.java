/*
 * Builds the app's main menu. On creation it compares the current time with a fixed window and
 * picks one of two layouts. In the same step it deletes from the local database the tracks of one
 * owner, together with their POI rows: SGGW inside the window, SPECJAL outside it. It then wires
 * each menu tile to start another activity. The news tile reads the mode field set in onCreate, so
 * its behaviour follows the branch chosen there; its event and password entries open JuveActivity
 * with a track type and a flag.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Holds the tiles and the mode chosen in onCreate. The news tile's listener reads mode on every
 * click, so the value set during onCreate governs all later clicks.
 */
public class MainMenuActivity extends Activity {
    /**
     * Menu tiles. Three of them are bound further down to layout ids with other names: llOwnTracks
     * to llCall, llDownloaded to llMail and llFavorites to llMap.
     */
    LinearLayout llGuides, llNear, llAutomator, llOwnTracks, llDownloaded, llFavorites, llAbout, llNewTrack, llNews;
    ImageButton ibForecast, ibSearch, ibSettings;
    /**
     * One of the constants below; it starts as MOJEMIASTO and is then replaced by SPECJAL or
     * PARTNERS in onCreate.
     */
    int mode;
    /**
     * Password dialog, built anew on each news-tile click in JUWENALIAGM mode. It is kept as a
     * field so the button listeners can read its etPass field and dismiss it.
     */
    Dialog dialog;

    /**
     * Values for mode; within this class they are only compared for equality, so what matters is
     * that they stay distinct.
     */
    public static int MOJEMIASTO = 2;
    public static int JUWENALIAGM = 1;
    public static int JUWENALIAPL = 3;
    public static int SPECJAL = 4;
    public static int PARTNERS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default before the time check; both branches below assign mode again.
        mode = MOJEMIASTO;
        // Hides the status bar; set before setContentView runs in either branch.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Device time, checked against two GregorianCalendar bounds with after and before. Both
        // bounds are exclusive, so a time exactly equal to either one takes the else branch.
        Calendar calendar = Calendar.getInstance();
        // During the special event period show the event menu and purge tracks owned by SGGW
        if((calendar.getTime().after(new GregorianCalendar(2015, Calendar.MAY, 28, 00, 00).getTime()))&&
                (calendar.getTime().before(new GregorianCalendar(2015, Calendar.MAY ,31, 12, 00).getTime()))){
            // Event mode. The event layout must contain every id looked up below, or findViewById
            // returns null and setOnClickListener throws.
            mode = SPECJAL;
            setContentView(R.layout.activity_mainmenu_juwenalia);
            // Declared outside the try so the finally block can close whichever cursors were
            // opened before an exception.
            Cursor cSGGW = null, cTracks = null, cParams = null;
            try{
                // The projection puts _id at index 1, so getString(1) below reads the track id.
                cSGGW = App.myDbHelper.getOpenedDb().query("Track", new String[] {"owner", "_id"}, "owner = ?", new String[] {"SGGW"}, null, null, null);
                while(cSGGW.moveToNext()){
                    // Link rows tying POIs to this track; each one carries the poiId used for the
                    // deletes inside the loop.
                    cTracks = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[] {cSGGW.getString(1)}, null, null, null);
                    while(cTracks.moveToNext()){
                        // A POI's params are deleted before the POI row itself; both deletes use
                        // the same poiId from the link row.
                        App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[] {String.valueOf(cTracks.getLong(cTracks.getColumnIndex("poiId")))});
                        App.myDbHelper.getOpenedDb().delete("POI", "_id = ?", new String[] {String.valueOf(cTracks.getLong(cTracks.getColumnIndex("poiId")))});
                    }
                    // Closed for each track because the variable is reassigned on the next pass;
                    // the finally block only reaches the last cursor.
                    cTracks.close();
                    // Once its POIs are gone, the track's link rows and then the track row are
                    // removed.
                    App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[] {cSGGW.getString(1)});
                    App.myDbHelper.getOpenedDb().delete("Track", "_id = ?", new String[] {cSGGW.getString(1)});
                }
            } catch (Exception e) {
            } finally {
                // Runs whether or not the purge finished. Exceptions from the purge are caught and
                // dropped, so the menu still builds after a failure.
                if (cSGGW != null) cSGGW.close();
                if (cTracks != null) cTracks.close();
                if (cParams != null) cParams.close();
            }
        } else {
            // Outside the event period purge the special-event tracks
            mode = PARTNERS;
            // Layout used outside the window; it must define the same tile ids as the event
            // layout.
            setContentView(R.layout.activity_mainmenu_partners);
            Cursor cSPECJAL = null, cTracks = null, cParams = null;
            try{
                // Same purge as the event branch, but for tracks whose owner is SPECJAL. This
                // removes the event tracks, and their POIs, once the window has passed.
                cSPECJAL = App.myDbHelper.getOpenedDb().query("Track", new String[] {"owner", "_id"}, "owner = ?", new String[] {"SPECJAL"}, null, null, null);
                while(cSPECJAL.moveToNext()){
                    cTracks = App.myDbHelper.getOpenedDb().query("POI_Track", null, "trackId = ?", new String[] {cSPECJAL.getString(1)}, null, null, null);
                    while(cTracks.moveToNext()){
                        App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[] {String.valueOf(cTracks.getLong(cTracks.getColumnIndex("poiId")))});
                        App.myDbHelper.getOpenedDb().delete("POI", "_id = ?", new String[] {String.valueOf(cTracks.getLong(cTracks.getColumnIndex("poiId")))});
                    }
                    cTracks.close();
                    App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[] {cSPECJAL.getString(1)});
                    App.myDbHelper.getOpenedDb().delete("Track", "_id = ?", new String[] {cSPECJAL.getString(1)});
                }
            } catch (Exception e) {
            } finally {
                if (cSPECJAL != null) cSPECJAL.close();
                if (cTracks != null) cTracks.close();
                if (cParams != null) cParams.close();
            }
        }

        // Each tile starts its activity from the view's own context, which is this activity.
        this.llGuides = (LinearLayout) findViewById(R.id.llGuides);
        this.llGuides.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CityListActivity.class);
                v.getContext().startActivity(intent);
            }
        });

        this.llNear = (LinearLayout) findViewById(R.id.llNear);
        this.llNear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), NearbyCategoriesActivity.class);
                v.getContext().startActivity(intent);
            }
        });

        this.llAutomator = (LinearLayout) findViewById(R.id.llAutomator);
        this.llAutomator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AutomatorFirstActivity.class);
                v.getContext().startActivity(intent);
            }
        });

        // TracksListActivity is opened by three tiles that differ only in the mode extra: 1 here,
        // 2 for llMail and 3 for llMap.
        this.llOwnTracks = (LinearLayout) findViewById(R.id.llCall);
        this.llOwnTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), TracksListActivity.class);
                intent.putExtra("mode", 1);
                v.getContext().startActivity(intent);
            }
        });

        this.llDownloaded = (LinearLayout) findViewById(R.id.llMail);
        this.llDownloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), TracksListActivity.class);
                intent.putExtra("mode", 2);
                v.getContext().startActivity(intent);
            }
        });

        this.llFavorites = (LinearLayout) findViewById(R.id.llMap);
        this.llFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), TracksListActivity.class);
                intent.putExtra("mode", 3);
                v.getContext().startActivity(intent);
            }
        });

        // Opens EditTrackActivity with no extras.
        this.llNewTrack = (LinearLayout) findViewById(R.id.llNewTrack);
        this.llNewTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), EditTrackActivity.class);
                v.getContext().startActivity(intent);
            }
        });

        // What this tile does depends on mode, read at click time.
        this.llNews = (LinearLayout) findViewById(R.id.llNews);
        this.llNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In MOJEMIASTO mode, if GPS is off, the intent is handed to
                // App.displayPromptForEnablingGPS instead of being started here.
                if(mode == MOJEMIASTO){
                    Intent intent = new Intent(v.getContext(), CategoryListActivity.class);
                    if(!App.locManager.isProviderEnabled (LocationManager.GPS_PROVIDER)){
                        App.displayPromptForEnablingGPS((Activity)v.getContext(), intent);
                    } else {
                        v.getContext().startActivity(intent);
                    }
                } else if(mode == PARTNERS) {
                    // In PARTNERS mode, CityListActivity is opened with flipTo set to 1.
                    Intent intent = new Intent(v.getContext(), CityListActivity.class);
                    intent.putExtra("flipTo", 1);
                    v.getContext().startActivity(intent);
                } else if(mode == JUWENALIAGM) {
                    // In JUWENALIAGM mode, the dialog is shown only when
                    // App.isConnectingToInternet reports a connection; otherwise a toast appears.
                    if(!App.isConnectingToInternet()){
                        Toast.makeText(getBaseContext(), R.string.wymagany_internet, Toast.LENGTH_LONG).show();
                    } else {
                        dialog = new Dialog(MainMenuActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_password);
                        dialog.show();
                        Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
                        dialog_btn_yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Hides the soft keyboard before the entry is checked.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                Cursor cTracktype = null;
                                try{
                                    EditText etPass = (EditText) dialog.findViewById(R.id.etPass);
                                    // Each accepted entry maps to one track owner type. The query
                                    // below counts that owner's stored tracks, and the exists
                                    // extra is set to whether that count is zero.
                                    if (etPass.getText().toString().equals("juweniebiescy")) {
                                        cTracktype = App.myDbHelper.getOpenedDb().query("Track", null, "owner = ?", new String[]{"JUVE2015GM1"}, null, null, null);
                                            // Connectivity is checked again because it may change
                                            // while the dialog is open.
                                            if (App.isConnectingToInternet()) {
                                                Intent intent = new Intent(App.context, JuveActivity.class);
                                                intent.putExtra("distance", 41);
                                                intent.putExtra("mode", 4);
                                                intent.putExtra("type", "JUVE2015GM1");
                                                intent.putExtra("exists", cTracktype.getCount() == 0);
                                                startActivity(intent);
                                                // The dialog closes only after a successful start,
                                                // so after the offline toast the user can retry.
                                                dialog.dismiss();
                                            } else {
                                                Toast.makeText(getBaseContext(), R.string.polacz_z_internetem, Toast.LENGTH_LONG).show();
                                            }
                                        // Closed after both the start path and the offline path.
                                        cTracktype.close();
                                    } else if (etPass.getText().toString().equals("juweczerwoni")) {
                                        cTracktype = App.myDbHelper.getOpenedDb().query("Track", null, "owner = ?", new String[]{"JUVE2015GM2"}, null, null, null);
                                            if (App.isConnectingToInternet()) {
                                                Intent intent = new Intent(App.context, JuveActivity.class);
                                                intent.putExtra("distance", 41);
                                                intent.putExtra("mode", 4);
                                                intent.putExtra("type", "JUVE2015GM2");
                                                intent.putExtra("exists", cTracktype.getCount() == 0);
                                                startActivity(intent);
                                                dialog.dismiss();
                                            } else {
                                                Toast.makeText(getBaseContext(), R.string.polacz_z_internetem, Toast.LENGTH_LONG).show();
                                            }
                                        cTracktype.close();
                                    } else {
                                        // Any other entry shows a toast and closes the dialog.
                                        Toast.makeText(getBaseContext(), R.string.zle_haslo, Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                } catch(Exception e){
                                    // Only logged; the dialog stays as it was.
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The cancel button just dismisses the dialog.
                        Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
                        dialog_btn_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else if (mode == SPECJAL) {
                    // In SPECJAL mode a connection is required before the database is even
                    // queried.
                    if(!App.isConnectingToInternet()){
                        Toast.makeText(getBaseContext(), R.string.wymagany_internet, Toast.LENGTH_LONG).show();
                    } else {
                        Cursor cTracktype = null;
                        try {
                            cTracktype = App.myDbHelper.getOpenedDb().query("Track", null, "owner = ?", new String[]{"SPECJAL"}, null, null, null);
                            // With no SPECJAL track stored, exists is false and a second
                            // connectivity check guards the start. With some stored, exists is
                            // true and the activity starts without that check.
                            if(cTracktype.getCount() == 0){
                                if (App.isConnectingToInternet()) {
                                    Intent intent = new Intent(App.context, JuveActivity.class);
                                    intent.putExtra("distance", 41);
                                    intent.putExtra("mode", 4);
                                    intent.putExtra("type", "SPECJAL");
                                    intent.putExtra("exists", false);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getBaseContext(), R.string.polacz_z_internetem, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Intent intent = new Intent(App.context, JuveActivity.class);
                                intent.putExtra("distance", 41);
                                intent.putExtra("mode", 4);
                                intent.putExtra("type", "SPECJAL");
                                intent.putExtra("exists", true);
                                startActivity(intent);
                            }
                            cTracktype.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Opens AppInfoActivity with no extras.
        this.llAbout = (LinearLayout) findViewById(R.id.llAbout);
        this.llAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AppInfoActivity.class);
                v.getContext().startActivity(intent);
            }
        });
    }
}
