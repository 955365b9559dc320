/*
 * Shows one Advertisement row from the database of App.myWtAGMDbHelper, chosen by the "advId"
 * extra. The screen shows the row's category, address, distance from App.loc and contact details.
 * fillData reads the row and sets every text; it runs from onCreate, each onResume and each
 * onActivityResult, so the screen follows the stored record and the current location. The call,
 * mail and map panels start intents from the shown texts or from the coordinates fillData stored.
 * Without an id, all texts are cleared.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

public class DescActivity extends Activity {
    /**
     * Id from the "advId" extra. It is -1 when the extra is absent, which makes fillData blank the
     * screen.
     */
    long advId;
    /**
     * Coordinates of the shown record, set by fillData and used by the map panel.
     */
    double lat, lng;
    /**
     * Two decimals for kilometre distances; for example, 2500 m shows as "2.50".
     */
    DecimalFormat kmFormat = new DecimalFormat("0.00");

    TextView tvCatName;
    TextView tvName;
    TextView tvSub;
    TextView tvStreet;
    TextView tvPostalCity;
    TextView tvDistance;
    TextView tvPhone;
    TextView tvWWW;
    TextView tvEmail;
    LinearLayout llCall, llMail, llMap;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_desc);

        advId=getIntent().getLongExtra("advId",-1);

        tvCatName=(TextView)findViewById(R.id.tvCatName);
        tvName=(TextView)findViewById(R.id.tvName);
        tvSub=(TextView)findViewById(R.id.tvSub);
        tvStreet=(TextView)findViewById(R.id.tvStreet);
        tvPostalCity=(TextView)findViewById(R.id.tvPostalCity);
        tvDistance=(TextView)findViewById(R.id.tvDistance);
        tvPhone=(TextView)findViewById(R.id.tvPhone);
        tvWWW=(TextView)findViewById(R.id.tvWWW);
        tvEmail=(TextView)findViewById(R.id.tvEmail);

        // llCall and llMail are bound before the first fillData, because fillData enables,
        // disables and recolours them.
        llCall= (LinearLayout)findViewById(R.id.llCall);
        llCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dials whatever the phone text shows; ACTION_CALL places the call directly
                // instead of opening the dialer.
                String url = "tel:"+tvPhone.getText().toString();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                startActivity(intent);
            }
        });

        llMail= (LinearLayout)findViewById(R.id.llMail);
        llMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String to=tvEmail.getText().toString();
                // The address goes in EXTRA_EMAIL, and the message/rfc822 type with a chooser lets
                // the user pick a mail app.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

                email.setType("message/rfc822");
                startActivity(Intent.createChooser(email, getString(R.string.wybierz_klienta_poczty)));


            }
        });

        fillData();

        llMap= (LinearLayout)findViewById(R.id.llMap);
        llMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The map panel needs both a known location and a network connection; otherwise a
                // toast reports which one is missing.
                if(App.loc==null) {
                    Toast.makeText(getBaseContext(), R.string.brak_gps, Toast.LENGTH_LONG).show();
                } else if(!App.isConnectingToInternet()) {
                    Toast.makeText(getBaseContext(), R.string.brak_internetu, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The name in parentheses is URL-encoded and appended straight after the
                        // coordinates in daddr to label the destination.
                        String label = "("+tvName.getText().toString()+")";
                        String labeledUri = Uri.encode(label);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr="+String.valueOf(lat)+","+String.valueOf(lng)+(labeledUri)+"&mode=w"));

                        // The first attempt targets only the Google Maps app.
                        intent.setPackage("com.google.android.apps.maps");
                        try  {
                            startActivity(intent);
                        } catch(ActivityNotFoundException ex)  {
                            // Google Maps app missing: let any other handler open the link
                            Intent choose_intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps?daddr="+String.valueOf(lat)+","+String.valueOf(lng)+(labeledUri)+"&mode=w"));
                            startActivity(choose_intent);
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Refreshing here updates the distance from App.loc. On first start, fillData therefore runs
     * twice, once from onCreate and once here.
     */
    @Override
    protected void onResume() {

        fillData();
        super.onResume();
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        fillData();
    }

    /**
     * Great-circle distance in metres by the haversine formula, on a sphere of radius 6,366,000 m.
     * Example: two points one degree of latitude apart give c ≈ 0.017453 rad, so the result is
     * about 111,108 m.
     */
    public static double distance(LatLng StartP, LatLng EndP) {

        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return 6366000D * c;
    }

    /**
     * Assumes that a row with advId exists and that its Category_Id names a Category row, since
     * both cursors are read after moveToFirst without checking its result.
     */
    private void fillData() {
        if(advId!=-1){
            String tmp="";
            Cursor adv=App.myWtAGMDbHelper.getOpenedDb().query("Advertisement", null, "_id = ?", new String[]{String.valueOf(advId)}, null, null, null);
            adv.moveToFirst();
            tvName.setText(adv.getString(adv.getColumnIndex("Title")));
            tvSub.setText(adv.getString(adv.getColumnIndex("Subtitle")));
            tvStreet.setText(adv.getString(adv.getColumnIndex("Address")));

            tmp=adv.getString(adv.getColumnIndex("Postal_code"));
            // A present postal code is put before the city, giving text such as "12345 City";
            // without a code, only the city is shown.
            if(tmp != null && !tmp.isEmpty()) {
                tvPostalCity.setText(tmp+" "+adv.getString(adv.getColumnIndex("City")));
            } else {
                tvPostalCity.setText(adv.getString(adv.getColumnIndex("City")));

            }



            lat=adv.getDouble(adv.getColumnIndex("Lat"));
            lng=adv.getDouble(adv.getColumnIndex("Long"));
            // Distances under 1000 m show in metres and the rest in kilometres; for example, 850.4
            // shows "[850m]" and 111107.6 shows "[111.11km]".
            if(App.loc!=null) {
                double dist=distance(new LatLng(App.loc.getLatitude(), App.loc.getLongitude()),new LatLng(lat, lng));
                if(dist<1000) {

                    tvDistance.setText("["+String.valueOf(Math.round(dist))+"m]");
                } else {
                    tvDistance.setText("["+kmFormat.format(dist/1000)+"km]");
                }
            } else {
                tvDistance.setText(R.string.odleglosc_nieznana);
            }
            tmp=adv.getString(adv.getColumnIndex("Phone"));
            if(tmp != null && !tmp.isEmpty()) {
                tvPhone.setText(tmp);
                // A number alone does not enable calling. Devices reporting PHONE_TYPE_NONE get a
                // disabled, grey (#707070) call panel, while enabled panels use #434343.
                TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                if(telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
                    llCall.setEnabled(false);
                    llCall.setBackgroundColor(Color.parseColor("#707070"));
                } else {
                    llCall.setEnabled(true);
                    llCall.setBackgroundColor(Color.parseColor("#434343"));
                }
            } else {
                tvPhone.setText(R.string.brak);
                llCall.setEnabled(false);
                llCall.setBackgroundColor(Color.parseColor("#707070"));
            }

            // The website is only shown; no panel acts on it.
            tmp=adv.getString(adv.getColumnIndex("WWW"));
            if(tmp != null && !tmp.isEmpty()) {
                tvWWW.setText(tmp);
            } else {
                tvWWW.setText(R.string.brak);
            }
            tmp=adv.getString(adv.getColumnIndex("Email"));
            if(tmp != null && !tmp.isEmpty()) {
                tvEmail.setText(tmp);
                llMail.setEnabled(true);
                llMail.setBackgroundColor(Color.parseColor("#434343"));
            } else {
                tvEmail.setText(R.string.brak);
                llMail.setEnabled(false);
                llMail.setBackgroundColor(Color.parseColor("#707070"));
            }

            // The category name comes from a second lookup by the record's Category_Id.
            String catId=adv.getString(adv.getColumnIndex("Category_Id"));
            Cursor cat=App.myWtAGMDbHelper.getOpenedDb().query("Category", null, "_id = ?", new String[]{catId}, null, null, null);
            cat.moveToFirst();
            tvCatName.setText(cat.getString(cat.getColumnIndex("Main_name")));
            if (cat != null) {
                cat.close();
            }


            if(adv!=null)
                adv.close();
        } else {
            // With no id every text is emptied, and the panels' enabled state is left untouched.
            tvCatName.setText("");
            tvName.setText("");
            tvSub.setText("");
            tvStreet.setText("");
            tvPostalCity.setText("");
            tvDistance.setText("");
            tvPhone.setText("");
            tvWWW.setText("");
            tvEmail.setText("");
        }

    }
}
