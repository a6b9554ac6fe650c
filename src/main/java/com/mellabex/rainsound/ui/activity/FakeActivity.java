/*
 * Activity that calls finish inside onCreate, so starting it opens no lasting screen.
 */
package com.mellabex.rainsound.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FakeActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
