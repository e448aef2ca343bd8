/*
 * Opens the address passed in the Intent's "link" extra in a JavaScript-enabled WebView, showing a
 * short "Loading.." toast first.
 */
package com.fenmetia.so;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SO_WebView extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String url = getIntent().getStringExtra("link");

        WebView wb                  =   findViewById(R.id.wbViewContent);
        wb.getSettings().setJavaScriptEnabled(true);

        Toast.makeText(SO_WebView.this, "Loading..", Toast.LENGTH_SHORT).show();

        // No WebViewClient is set, so the WebView's default handling applies to any links the page
        // follows.
        wb.loadUrl(url);
    }



}
