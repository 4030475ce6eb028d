/*
 * Developer settings screen that picks an API host known to ApiUrls and one of three passport
 * environments, stores the choice in the default SharedPreferences, then logs out and restarts the
 * app. The spinner listeners copy each pick into hostUrl, spinnerIndex and passportEnvironment.
 * The OK button writes those fields before restartApp ends the process and schedules MainActivity
 * to start again.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylara.bshop.identity.LogoutManager;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;

public class DevelopersActivity extends Activity {
    /**
     * Does nothing; it is attached to the hidden third spinner.
     */
    class EmptySpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }


    /**
     * Copies the chosen host URL into both text views and keeps it and its index for saveData. It
     * reads hostUrlList, which holds the same entries in the same order as the ipList the spinner
     * shows.
     */
    class HostSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ipText.setText(hostUrlList.get(i));
            hostUrl = hostUrlList.get(i);
            detailText.setText(hostUrlList.get(i));
            selectedDetail = hostUrlList.get(i);
            spinnerIndex = i;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class PassportSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The position is the environment number itself: online 0, qa 1, rd 2.
            switch (i) {
                case 0:
                    passportEnvironment = 0;
                    break;
                case 1:
                    passportEnvironment = 1;
                    break;
                case 2:
                    passportEnvironment = 2;
                    break;
            }
            passportText.setText(passportList.get(i));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Static, so they are filled once per class load and shared by every instance of the screen.
     */
    private static final ArrayList<String> ipList = new ArrayList<>();
    private static final ArrayList<String> hostUrlList = new ArrayList<>();
    private static final ArrayList<String> passportList = new ArrayList<>();

    // The hosts ApiUrls knows: its default and the one HOST_URL holds now; the spinner shows the
    // URLs themselves. The passport entries match the three environments the listener handles.
    static {
        hostUrlList.add(ApiUrls.DEFAULT_HOST);
        if (!hostUrlList.contains(ApiUrls.baseUrl)) {
            hostUrlList.add(ApiUrls.baseUrl);
        }
        ipList.addAll(hostUrlList);
        Collections.addAll(passportList, "online", "qa", "rd");
    }

    private TextView ipText;
    private TextView detailText;
    private TextView passportText;
    private Spinner hostSpinner;
    private Spinner ipSpinner;
    private Spinner passportSpinner;
    private ArrayAdapter<String> hostAdapter;
    private ArrayAdapter<String> ipAdapter;
    private ArrayAdapter<String> passportAdapter;
    /**
     * Saved under PASS_PORT_ENVIRONMENT and reused as the passport spinner position on the next
     * visit.
     */
    private int passportEnvironment;
    private String hostUrl;
    private String selectedDetail;
    private Button okButton;
    private Button webButton;
    /**
     * Position of the chosen host, saved as SPINNER_INDEX to restore the spinner.
     */
    private int spinnerIndex;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developers_layout);
        context = this;

        TitleBar titleBarView = (TitleBar) findViewById(R.id.title_bar);
        titleBarView.setTitle(getString(R.string.developer));
        titleBarView.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevelopersActivity.this.finish();
            }
        });
        detailText = (TextView) findViewById(R.id.ip_select_detailed_tv);
        ipText = (TextView) findViewById(R.id.ip_et);
        passportText = (TextView) findViewById(R.id.passport_et);
        okButton = (Button) findViewById(R.id.ok);
        webButton = (Button) findViewById(R.id.web);
        hostSpinner = (Spinner) findViewById(R.id.spinner1);
        passportSpinner = (Spinner) findViewById(R.id.spinner2);
        ipSpinner = (Spinner) findViewById(R.id.spinner3);
        // The third spinner stays hidden; only the host and passport spinners are shown.
        ipSpinner.setVisibility(View.GONE);
        hostAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ipList);
        hostAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hostSpinner.setAdapter(hostAdapter);
        hostSpinner.setOnItemSelectedListener(new HostSpinnerListener());
        passportAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                passportList);
        passportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        passportSpinner.setAdapter(passportAdapter);
        passportSpinner.setOnItemSelectedListener(new PassportSpinnerListener());
        ipAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ipList);
        ipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ipSpinner.setAdapter(ipAdapter);
        ipSpinner.setOnItemSelectedListener(new EmptySpinnerListener());
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebviewActivity.class);
                intent.putExtra("url", "file:///android_asset/web_text.html");
                intent.putExtra("is_check_login", false);
                context.startActivity(intent);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are written before logging out and restarting, so the new process finds
                // them.
                DevelopersActivity.this.saveData();
                LogoutManager.getInstance().logout(context);
                restartApp();
            }
        });
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // With no saved index the spinner starts on ApiUrls.baseUrl, which the static block put in
        // the list at class load. Once the selection is applied HostSpinnerListener fills hostUrl
        // and spinnerIndex, even if the user changes nothing.
        int defaultIndex = hostUrlList.indexOf(ApiUrls.baseUrl);
        hostSpinner.setSelection(sharedPreferences.getInt("SPINNER_INDEX", defaultIndex));

        // Restored the same way; the saved environment number doubles as the spinner position.
        passportSpinner.setSelection(sharedPreferences.getInt("PASS_PORT_ENVIRONMENT", 0));
    }

    private void restartApp() {
        LogoutManager.getInstance().logout(getApplicationContext());
        PrefsUtil.setGestureLock(context, true);
        PrefsUtil.setNewLockKey(context, null);
        PrefsUtil.setLockSetting(context, true);
        // 进入启动界面
        Intent mStartActivity = new Intent(context, MainActivity.class);
        // Request code of the PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with the
        // same code.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm opens MainActivity 1500 ms from now, after System.exit has ended this process,
        // so the app starts fresh with the saved settings.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, mPendingIntent);
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Shows the saved host, or the first list entry when none is saved.
        ipText.setText(sharedPreferences
                .getString("HOST_URL", hostUrlList.get(0)));
        passportText.setText(passportList.get(sharedPreferences.getInt("PASS_PORT_ENVIRONMENT", 0)));
    }

    protected void saveData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("HOST_URL", hostUrl);
        editor.putInt("PASS_PORT_ENVIRONMENT", passportEnvironment);
        editor.putInt("SPINNER_INDEX", spinnerIndex);
        // commit writes before returning, which matters because restartApp exits the process right
        // after.
        editor.commit();
    }

}
