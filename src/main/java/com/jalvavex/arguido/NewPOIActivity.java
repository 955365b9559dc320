/*
 * Lets the user create, edit or delete one point of interest in the current track, held as a JSON
 * object in the "pois" array of App.tr. The form opens with an index in "poiPos", or -1 and a
 * "loc" extra for a new point, and fills its fields from that entry. Picking an image, cropping it
 * and correcting the position run as child activities whose results arrive in onActivityResult and
 * update mBitmap, loc and poi. Saving writes the form back into App.tr and then rewrites every
 * point of the track into the POI, POI_Params and POI_Track tables, while deleting only rebuilds
 * the JSON array.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPOIActivity extends Activity {

    /**
     * Request codes telling onActivityResult which child activity returned; CROP_IMAGE also
     * receives camera results, since both hand back a bitmap in the "data" extra.
     */
    private static final int PICK_IMAGE = 0;
    private static final int CROP_IMAGE = 1;
    private static final int CORR_LOCATION = 2;
    /**
     * Position of a new point, from the launching intent or from a correction; an edited point
     * keeps its position inside poi instead.
     */
    Location loc;
    /**
     * Scaled icon chosen in this session, null until an image result arrives; saveClick writes a
     * file only when it is set, so an edit without a new image keeps the old icon name.
     */
    Bitmap mBitmap;
    Dialog dialog;
    /**
     * Stays null for a new point until the first save, which lets a position correction tell new
     * points from stored ones.
     */
    JSONObject poi = null;
    ImageButton ib_icon;
    ImageButton ib_corr;
    ImageButton ib_delete;
    EditText etName;
    EditText etDesc;
    EditText etPrice;
    Spinner spinner;
    /**
     * Index of the point in App.tr's "pois" array, or -1 while the point is new.
     */
    Integer poiPos;
    LinearLayout llNewPOI;
    LinearLayout llCancelPOI;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_newpoi);
        // A missing extra gives -1, which the rest of the class treats as creating a new point.
        poiPos = getIntent().getIntExtra("poiPos", -1);
        spinner = (Spinner) findViewById(R.id.spinner1);
        // Spinner entries come from the params_array resource, and the selected position doubles
        // as the stored category number up to the last entry.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.params_array, android.R.layout.simple_spinner_item);;
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
        ib_contextMenu.setTypeface(App.font_HNLight);
        ib_contextMenu.setText(R.string.nowy_punkt);
        etName = (EditText) findViewById(R.id.etName);
        etDesc = (EditText) findViewById(R.id.etDesc);
        etPrice = (EditText) findViewById(R.id.etPrice);
        ib_icon = (ImageButton) findViewById(R.id.ib_photo);
        if(poiPos!=-1){
            try {
                // For an existing point, poi is the same object held in App.tr, so a corrected
                // position changes the track's entry in place. Saving puts an edited copy there.
                poi = App.tr.getJSONArray("pois").getJSONObject(poiPos);
                etName.setText(poi.getString("name"));
                etDesc.setText(poi.getString("desc"));
                etPrice.setText(poi.getString("price"));
                // Only the first element of "params" is shown, as the spinner's category.
                Integer cat = poi.getJSONArray("params").getInt(0);
                // categories from 14 upwards share the last spinner entry
                if(cat>=14){cat=14;}
                spinner.setSelection(cat);
                // The icon is a file in the app's private storage named by the "icon" key; no key,
                // an empty name or default_photo.png leaves the layout's own button image.
                if (poi.has("icon")&&!poi.getString("icon").isEmpty()&&!poi.getString("icon").equals("default_photo.png")){
                    FileInputStream fi = openFileInput(poi.getString("icon"));

                    Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(fi));
                    fi.close();
                    ib_icon.setBackgroundDrawable(d);
                }
                ib_contextMenu.setText(R.string.edycja_punktu);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {

            // A new point needs this "loc" extra, since saving reads its coordinates from loc.
            loc = (Location) getIntent().getExtras().getParcelable("loc");
        }

        ib_icon.setOnClickListener(iconClick);
        ib_corr = (ImageButton) findViewById(R.id.ib_corr);
        ib_corr.setOnClickListener(corrClick);

        Button bttTopRight = (Button) findViewById(R.id.bttTopRight);
        bttTopRight.setVisibility(View.VISIBLE);
        bttTopRight.setOnClickListener(saveClick);
        ib_delete = (ImageButton) findViewById(R.id.ib_delete);
        ib_delete.setOnClickListener(deleteClick);
        ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
        bttBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    View.OnClickListener iconClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The gallery button launches with PICK_IMAGE, whose result is an image URI. The camera
            // returns its picture as a bitmap in the "data" extra, as the crop app does, so it
            // launches with CROP_IMAGE.
            dialog = new Dialog(NewPOIActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_photo);
            dialog.show();
            Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
            dialog_btn_yes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), getString(R.string.wybierz_zdjecie)), CROP_IMAGE);
                    dialog.dismiss();
                }
            });
            Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
            dialog_btn_no.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.wybierz_zdjecie)), PICK_IMAGE);
                    dialog.dismiss();
                }
            });
        }
    };

    View.OnClickListener corrClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Correcting a position needs GPS, so with the provider off the user is asked to
            // enable it and nothing is launched.
            if(!App.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                App.enforceEnablingGPS((Activity)v.getContext());
            }
            else{
                Intent intent = new Intent(v.getContext(), GathererActivity.class);
                intent.putExtra("poiPos", poiPos);
                Bundle b = new Bundle();

                // For a stored point the gatherer starts from the coordinates saved in the track,
                // with accuracy set to 1; a new point passes loc unchanged.
                Location l = new Location("Jan");
                if (poiPos!=-1)
                    try {
                        JSONObject p = App.tr.getJSONArray("pois").getJSONObject(poiPos);
                        l.setAccuracy(1);
                        l.setAltitude(p.getDouble("altitude"));
                        l.setLongitude(p.getDouble("longitude"));
                        l.setLatitude(p.getDouble("latitude"));
                        b.putParcelable("loc", l);
                        intent.putExtras(b);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                else
                {
                    b.putParcelable("loc", loc);
                    intent.putExtras(b);
                }
                // The corrected position comes back as the "loc" extra, handled in the
                // CORR_LOCATION case.
                startActivityForResult(intent, CORR_LOCATION);
            }

        }
    };

    View.OnClickListener saveClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // An empty name stops the save before poi or App.tr are touched.
                if (etName.getText().toString().equals("")) {
                    Toast.makeText(App.context, R.string.nazwa_punktu_wymagana, Toast.LENGTH_LONG).show();
                    return;
                }

                // An existing point is edited as a copy, which replaces the track's entry only once
                // every field is read.
                if(poiPos == -1)
                    poi = new JSONObject();
                else
                    poi = new JSONObject(poi.toString());

                // The field's text object is stored directly; it is read back as a string when the
                // database rows are built.
                poi.put("name", etName.getText());

                // An empty price is stored as 0. Non-numeric text throws, and the catch below
                // keeps the form open.
                if(etPrice.getText().toString().isEmpty())

                    poi.put("price",0);
                else
                    poi.put("price", Double.valueOf(etPrice.getText().toString()));
                if (mBitmap != null) {

                    // The file name is the current time in milliseconds, so each save with a new
                    // image writes a new file, stored as JPEG at quality 60.
                    String fName = String.valueOf(System.currentTimeMillis())+ ".jpg";
                    FileOutputStream out = openFileOutput(fName, Context.MODE_PRIVATE);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                    poi.put("icon", fName);
                }
                poi.put("desc", etDesc.getText());
                JSONArray params = new JSONArray();
                // Traced example: a spinner position of 14 is saved as 17, and reopening the point
                // maps 17 back to 14 through the check in onCreate.
                Integer cat = spinner.getSelectedItemPosition();
                // the last spinner entries are stored as category 17
                if(cat>=14){cat = 17;}
                params.put(cat);
                poi.put("params", params);
                if(poiPos == -1){

                    // Only new points take their position, empty template and expiration fields
                    // and the "poi" type tag here; edited points keep those values from the copied
                    // object.
                    poi.put("latitude", loc.getLatitude());
                    poi.put("longitude", loc.getLongitude());
                    poi.put("altitude", loc.getAltitude());
                    poi.put("mainTemplate", "");
                    poi.put("fullTemplate", "");
                    poi.put("expirationDate", "");

                    poi.put("t", "poi");
                    if(App.tr.has("pois"))
                        App.tr.getJSONArray("pois").put(poi);
                    else{

                        JSONArray pois = new JSONArray();
                        pois.put(poi);
                        App.tr.put("pois", pois);
                    }
                    // If the database steps below fail, saving again edits this point instead of
                    // adding it twice.
                    poiPos = App.tr.getJSONArray("pois").length() - 1;

                }else{

                    // The edited copy replaces the point in its slot, keeping the array index
                    // stable.
                    App.tr.getJSONArray("pois").put(poiPos, poi);
                }




                // One timestamp is shared by every row written in this save.
                String time = String.valueOf(System.currentTimeMillis());
                ContentValues cv = new ContentValues();
                JSONArray list = App.tr.getJSONArray("pois");
                // All track links are dropped first so the loop can insert them again in array
                // order; a point removed from the array keeps no link to this track.
                App.myDbHelper.getOpenedDb().delete("POI_Track", "trackId = ?", new String[]{String.valueOf(App.tr.getLong("_id"))});
                // Every point of the track is written, not only the edited one, and the loop's
                // local poi hides the field of the same name.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject poi = list.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("name", poi.getString("name"));
                    cv.put("description", poi.getString("desc"));
                    cv.put("lastUpdate", time);
                    cv.put("latitude", poi.getDouble("latitude"));
                    cv.put("longitude", poi.getDouble("longitude"));
                    cv.put("altitude", poi.getDouble("altitude"));
                    cv.put("price", poi.getDouble("price"));

                    // A point without an icon is stored with an empty icon string.
                    if (poi.has("icon"))
                        cv.put("icon", poi.getString("icon"));
                    else
                        cv.put("icon", "");

                    // Points that already have a database row are updated by its id, the others
                    // are inserted.
                    if (poi.has("_id")) {
                        App.myDbHelper.getOpenedDb().update("POI", cv, "_id = ?", new String[]{String.valueOf(poi.getLong("_id"))});
                    } else {
                        // The id returned by insert is kept in the point's JSON, so a later save
                        // updates the same row instead of adding another.
                        poi.put("_id", App.myDbHelper.getOpenedDb().insert("POI", "_id", cv));
                    }
                    // Parameters are replaced as a whole: old rows for the point are deleted and
                    // one row is added per element of "params".
                    App.myDbHelper.getOpenedDb().delete("POI_Params", "poiId = ?", new String[]{String.valueOf(poi.getLong("_id"))});
                    for (int j = 0; j < poi.getJSONArray("params").length(); j++) {
                        cv = new ContentValues();
                        cv.put("poiId", poi.getLong("_id"));
                        cv.put("paramId", poi.getJSONArray("params").getInt(j));
                        App.myDbHelper.getOpenedDb().insert("POI_Params", "_id", cv);
                    }

                    // Each point is linked to the track again, with its array index as
                    // orderNumber, so the stored order follows App.tr.
                    cv = new ContentValues();
                    cv.put("poiId", poi.getLong("_id"));
                    cv.put("trackId", App.tr.getInt("_id"));
                    cv.put("description", "");
                    cv.put("orderNumber", i);
                    App.myDbHelper.getOpenedDb().insert("POI_Track", "_id", cv);
                }
                // The result is only set once all rows are written; any exception before this
                // skips finish and shows the error toast.
                setResult(RESULT_OK);


            } catch (Exception e) {
                e.printStackTrace();
                // A failed save keeps the form open with its input, to be corrected and saved again.
                Toast.makeText(App.context, R.string.blad_zapisu_punktu, Toast.LENGTH_LONG).show();
                return;
            }
            finish();
        }
    };

    /**
     * Asks for confirmation, then removes the point from App.tr's array in memory; the database
     * tables are not changed here.
     */
    View.OnClickListener deleteClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog = new Dialog(NewPOIActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_yes_no);

            dialog.show();
            Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
            dialog_btn_yes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        // A new array is built without the entry at poiPos, so later points shift
                        // down one index; with poiPos at -1 no index matches and the array is
                        // copied whole.
                        JSONArray newPois = new JSONArray();
                        JSONArray pois = App.tr.getJSONArray("pois");
                        for(int i=0; i<pois.length(); i++){
                            if (i != poiPos) newPois.put(pois.getJSONObject(i));
                        }
                        App.tr.put("pois", newPois);
                        setResult(RESULT_OK);
                        // The activity finishes before the dialog is dismissed; a JSONException,
                        // such as a track without "pois", keeps the form open and only closes the
                        // dialog.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
            dialog_btn_no.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child activities change nothing, because only RESULT_OK is handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE:
                    Uri selectedImageUri = data.getData();
                    // The picked image is offered to an installed crop activity when one exists,
                    // found by querying the package manager for this action.
                    Intent intent = new Intent("com.android.camera.action.CROP");

                    intent.setType("image/*");
                    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

                    int size = list.size();
                    // Without a crop activity the image is decoded from its URI and scaled here.
                    if (size == 0) {
                        InputStream imageStream = null;
                        try {
                            imageStream = getContentResolver().openInputStream(selectedImageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A stream that could not be opened or decoded yields a null bitmap, which
                        // leaves the icon unchanged.
                        Bitmap tBitmap = BitmapFactory.decodeStream(imageStream);
                        try {
                            imageStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (tBitmap != null) {

                            int width = tBitmap.getWidth();
                            int height = tBitmap.getHeight();
                            float scaleWidth = ((float) 200) / width;
                            float scaleHeight = ((float) 200) / height;
                            // The smaller ratio keeps the aspect ratio and fits the image in 200
                            // by 200; for 400 by 300, the ratios are 0.5 and about 0.667, so the
                            // result is 200 by 150, and a 100 by 50 image is scaled up to 200 by
                            // 100.
                            float scale = Math.min(scaleWidth, scaleHeight);
                            mBitmap = Bitmap.createScaledBitmap(tBitmap, (int) (width * scale), (int) (height * scale), true);
                            if (mBitmap != null) {
                                Drawable d = new BitmapDrawable(getResources(), mBitmap);
                                ib_icon.setBackgroundDrawable(d);
                            }
                        }
                        break;
                    } else {
                        // The crop is asked for a square 200 by 200 result returned as data, which
                        // arrives in the CROP_IMAGE case.
                        intent.setData(selectedImageUri);
                        intent.putExtra("outputX", 200);
                        intent.putExtra("outputY", 200);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", true);

                        Intent i = new Intent(intent);
                        // The first matching crop activity is targeted directly, so no chooser is
                        // shown.
                        ResolveInfo res = list.get(0);
                        i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        startActivityForResult(i, CROP_IMAGE);
                    }
                    break;
                case CROP_IMAGE:
                    Bundle extras = data.getExtras();
                    // A result without a "data" bitmap is ignored and the previous icon stays.
                    if (extras != null && extras.getParcelable("data") != null) {
                        Bitmap tBitmap = (Bitmap) extras.getParcelable("data");
                        int width = tBitmap.getWidth();
                        int height = tBitmap.getHeight();
                        float scaleWidth = ((float) 200) / width;
                        float scaleHeight = ((float) 200) / height;
                        // A 200 by 200 crop gives a scale of 1 and keeps its size; a camera
                        // thumbnail is fitted into 200 by 200 by the same rule as above.
                        float scale = Math.min(scaleWidth, scaleHeight);
                        mBitmap = Bitmap.createScaledBitmap(tBitmap, (int) (width * scale), (int) (height * scale), true);

                        Drawable d = new BitmapDrawable(getResources(), mBitmap);
                        ib_icon.setBackgroundDrawable(d);
                    }
                    break;
                case CORR_LOCATION:
                    extras = data.getExtras();
                    if (extras != null) {
                        // The corrected position replaces loc, which a new point uses when it is
                        // saved.
                        loc = (Location) extras.getParcelable("loc");
                        // a new point has no object yet; its position is taken from loc on save
                        if (poi != null) {
                            try {
                                // For an existing point the position is written straight into poi,
                                // the object held in App.tr, so it reaches the track even before
                                // saving, and the copy made on save carries it.
                                poi.put("latitude", loc.getLatitude());
                                poi.put("longitude", loc.getLongitude());
                                poi.put("altitude", loc.getAltitude());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }

        }
    }
}
