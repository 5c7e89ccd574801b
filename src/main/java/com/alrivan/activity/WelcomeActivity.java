/*
 * Shows a splash screen whose skip label counts down once per second and closes the activity when
 * the count runs out or when the label is tapped. The countdown is one runnable that reposts
 * itself on a Handler created on the main thread, so every label update runs on the UI thread.
 */
package com.alrivan.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivan.mmp.R;

public class WelcomeActivity extends Activity {
    private ImageView welcomImage;
    private TextView skip;
    /**
     * Seconds left on the label: it shows 3, then 2 after one second, then 1 after two seconds,
     * and the third tick calls finish, so the screen stays for about three seconds.
     */
    private int skipTime = 3;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        welcomImage = (ImageView) findViewById(R.id.tv_welcome);
        skip = ((TextView) findViewById(R.id.tv_skip));
        skip.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        skip.setText("跳过(" + skipTime + ")");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeCallbacks(runnable);
                finish();
            }
        });
        // The first tick is scheduled one second after creation; each later tick is posted by the
        // runnable itself.
        mHandler.postDelayed(runnable, 1000);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A count of 1 or less ends the screen instead of showing 0 on the label.
            if (skipTime <= 1) {
                finish();
            } else {
                skipTime--;
                skip.setText("跳过(" + skipTime + ")");
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };
}
