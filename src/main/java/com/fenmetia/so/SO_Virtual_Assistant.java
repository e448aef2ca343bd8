/*
 * Shows a WebView under the toolbar that loads the app's bundled index.html from its assets with
 * JavaScript enabled.
 */
package com.fenmetia.so;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SO_Virtual_Assistant extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__virtual__assistant);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        WebView wb                  =   findViewById(R.id.wbVirtualAssistant);
        wb.getSettings().setJavaScriptEnabled(true);


        wb.loadUrl("file:///android_asset/index.html");
    }



}
