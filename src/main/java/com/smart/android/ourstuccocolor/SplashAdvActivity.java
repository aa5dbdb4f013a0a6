package com.smart.android.ourstuccocolor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashAdvActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashadv);

    }



}
