/*
 * Activity that, when created, calls the base onCreate and then displays the activity_main layout
 * resource.
 */
package com.zalvolio.dependency.firebase.firestore;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
