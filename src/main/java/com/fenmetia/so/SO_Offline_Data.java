/*
 * Shows the offline data screen: onCreate sets its layout and installs the layout's toolbar as the
 * action bar.
 */
package com.fenmetia.so;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SO_Offline_Data extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__offline__data);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must come from the layout that was just set, so this line has to follow
        // setContentView.
        setSupportActionBar(toolbar);
    }

}
