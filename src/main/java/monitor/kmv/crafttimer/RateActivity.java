/*
 * Prompt asking the user to rate the app, recording the answer in the RATE preference that
 * MainActivity uses as its launch counter. Close and rate both write RATE_STATE_DISABLE (-1),
 * which stops MainActivity counting; remind writes RATE_STATE_WAIT (0), so counting restarts from
 * zero. Each button writes its value before finishing.
 */
package monitor.kmv.crafttimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class RateActivity extends AppCompatActivity {

    //-----------------------------------------------------------
    public static final String ACTIVITY_FLAG = "from_activity";
    //-----------------------------------------------------------
    private TextView  mText;
    private ImageButton mCloseButton;
    private ImageButton mRememberButton;
    private ImageButton mRateButton;
    //-----------------------------------------------------------
    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        // Same preference file as MainActivity, so RATE written here is what its onCreate reads on
        // the next launch.
        mSettings = getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        mText = findViewById(R.id.rate_text_msg);
        mCloseButton = findViewById(R.id.alarm_close_button);
        // container closes: counter alarm is disable (STATE_DISABLE = -1)
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With -1 stored, MainActivity neither increments the count nor reaches 15, so the
                // prompt does not return.
                mEditor.putInt(MainActivity.RATE, MainActivity.RATE_STATE_DISABLE).apply();
                finish();
            }
        });

        mRememberButton = findViewById(R.id.remember_button);
        // container closes: counter alarm restart (STATE_WAIT = 0), and run later (15 starts)
        mRememberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From 0, each launch adds one; once fifteen launches raise it back to 15, the
                // next launch opens this prompt again.
                mEditor.putInt(MainActivity.RATE, MainActivity.RATE_STATE_WAIT).apply();
                finish();
            }
        });
        mRateButton = findViewById(R.id.rate_button);
        // go to google play market to rate the application
        mRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the prompt before leaving; finish does not end this method, so the
                // store page below still opens via ACTION_VIEW on the Play Store URL for this
                // package.
                mEditor.putInt(MainActivity.RATE, MainActivity.RATE_STATE_DISABLE).apply();
                finish();
                String appPackageName = getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
