/*
 * Shows a one-page tutorial in a ViewPager. The page's close button saves a "tutorialShow" value
 * of 1 in the "tutorial" preferences when the notice checkbox is ticked. Closing the page and
 * pressing Back both start SherlockActionBar and finish this activity.
 */
package com.rennemex.mncviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TutorialActivity extends Activity {
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        this.mPager = this.findViewById(R.id.pager);

        this.mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
    }

    @Override
    public void onBackPressed() {
        // The superclass handles Back before the main screen is started explicitly.
        super.onBackPressed();

        Intent intent = new Intent(getApplicationContext(), SherlockActionBar.class);
        startActivity(intent);

        finish();
    }

    /**
     * The checkbox is looked up in the activity's hierarchy at click time, which works because the
     * inflated page has been added to the pager inside this activity's layout.
     */
    public View.OnClickListener mCloseButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckBox checkNotice = findViewById(R.id.checkNotice);

            if (checkNotice.isChecked()) {
                SharedPreferences preferences = getSharedPreferences("tutorial", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("tutorialShow", 1);
                // commit writes synchronously, so the value is stored before the next screen
                // starts.
                editor.commit();
            }

            Intent intent = new Intent(getApplicationContext(), SherlockActionBar.class);

            startActivity(intent);

            finish();
        }
    };

    /**
     * Serves a single inflated tutorial page, because getCount returns 1.
     */
    private class PagerAdapterClass extends PagerAdapter {
        private LayoutInflater mInflater;

        public PagerAdapterClass(Context c) {
            super();
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            // Inflated with no parent, then attached to the pager by hand at index 0.
            View v = mInflater.inflate(R.layout.first_tutorial, null);
            v.findViewById(R.id.fsv_one);
            v.findViewById(R.id.close).setOnClickListener(mCloseButtonClick);
            ((ViewPager) pager).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            return pager == obj;
        }
    }
}
