/*
 * Splash screen: forces the light AppCompat theme, shows the splash layout, then after 800 ms
 * starts SiteActivity and finishes itself so Back does not return here.
 */
package com.selvalix.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_main)
        Handler().postDelayed({
            startActivity(Intent(this, SiteActivity::class.java))
            finish()
        }, 800)
    }
}
