/*
 * Shows a single blood request using only the intent extras that opened it, with nothing fetched
 * from the server. Each extra goes into its own text view, some with a fixed prefix or joined to
 * another extra. The requester's name also drives a round letter avatar.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

/**
 * One blood request, from the extras BloodRequests puts on the row it opens: who asks, the group, the
 * urgency, the description, when and where, and the phone to reach them.
 */
public class BloodRequest extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_request);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title goes on after setSupportActionBar, because getSupportActionBar is backed by
        // this toolbar only once it has been installed.
        getSupportActionBar().setTitle("Blood request");

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        ((TextView) findViewById(R.id.txtName)).setText(name);
        ((TextView) findViewById(R.id.txtLookingFor)).setText("Looking for " + intent.getStringExtra("blood_group"));
        ((TextView) findViewById(R.id.txtUrgency)).setText(intent.getStringExtra("urgency"));
        ((TextView) findViewById(R.id.txtDescription)).setText(intent.getStringExtra("description"));
        ((TextView) findViewById(R.id.txtTime)).setText(intent.getStringExtra("time") + " - " + intent.getStringExtra("location"));
        ((TextView) findViewById(R.id.txtPhone)).setText("Phone : " + intent.getStringExtra("phone"));

        // The avatar shows the name's first character, or "?" for an empty name.
        // ColorGenerator.MATERIAL picks the colour from the name, so the same name always gets the
        // same colour.
        TextDrawable drawable = TextDrawable.builder().buildRound(name.isEmpty() ? "?" : name.substring(0, 1),
                ColorGenerator.MATERIAL.getColor(name));
        ((ImageView) findViewById(R.id.profile_image)).setImageDrawable(drawable);
    }
}
