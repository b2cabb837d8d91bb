package com.jalrevel.storagegenie

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

//Right now this just shows the logo for small amount of time and then redirects to main activity
class SplashActivity : AppCompatActivity() {

    /**
     * Milliseconds, so the logo shows for 2 seconds.
     */
    private val SPLASH_DISPLAY_LENGTH = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        loadMainActivity()
    }

    private fun loadMainActivity() {
        Handler().postDelayed({
            // A splash left by Back within the delay is finishing and opens nothing.
            if (isFinishing) return@postDelayed
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing here keeps Back from MainActivity from returning to the splash screen.
            finish()
        }, SPLASH_DISPLAY_LENGTH.toLong())
    }

}
