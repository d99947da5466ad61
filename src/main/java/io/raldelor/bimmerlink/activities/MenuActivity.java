package io.raldelor.bimmerlink.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.raldelor.bimmerlink.R;

public class MenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_menu);
    }
}
