/*
 * A debug screen whose onClick dispatches on the clicked view's id. Four ids start the connection,
 * sample, filter and pack download tests, one shows DebugUtils.getReport in textView1, and one
 * runs DebugUtils.runCheck.
 */
package com.ixlevia.photostudio.tests;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.photostudio.utils.DebugUtils;
import com.ixlevia.photostudiofd.R;

public class DebugActivity extends Activity {
    /**
     * Ids other than test1 to test6 are ignored, and each test object is created fresh on every
     * click.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.test1) {
            ConnectionTest test = new ConnectionTest();
            test.startTest();
        } else if (v.getId() == R.id.test2){
            SampleTest test = new SampleTest();
            test.runTest();
        } else if (v.getId() == R.id.test3) {
            FilterTest test = new FilterTest();
            // FilterTest does its work on a thread started by start2, so this call returns at
            // once.
            test.start2();
        } else if (v.getId() == R.id.test4) {
            PackDownloadTest test = new PackDownloadTest();
            test.downloadCurrent();
        } else if (v.getId() == R.id.test5) {
            TextView tv = (TextView) findViewById(R.id.textView1);
            tv.setText(DebugUtils.getReport());
        } else if (v.getId() == R.id.test6) {
            DebugUtils.runCheck();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);
    }
}
