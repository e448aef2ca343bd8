/*
 * Shows two payment choices as cards. The M-Pesa card opens the MPesa screen, and the PayPal card
 * only shows a message.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

public class PaymentOptions extends AppCompatActivity {

    CardView cdMPesa, cdPaypal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cdMPesa = findViewById(R.id.cdMpesa);
        cdPaypal = findViewById(R.id.cdPaypal);

        cdMPesa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaymentOptions.this, MPesa.class);
                // Starts MPesa with FLAG_ACTIVITY_NEW_TASK set, which may put it in a separate
                // task rather than stacking it on this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        cdPaypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing opens for PayPal. The user only sees this short message and stays on
                // this screen.
                Toast.makeText(PaymentOptions.this, "PayPal options will be enabled shortly. " +
                        "Please try again in a short while", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
