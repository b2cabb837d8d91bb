/*
 * Builds the contents of a Google Maps marker info window from an inflated layout filled with the
 * marker's title and snippet.
 */
package com.jalrevel.storagegenie.adapters

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.jalrevel.storagegenie.R

/**
 * Inflates the custom info window layout
 * Sets title and snippet text from the marker
 */
class CustomInfoWindowAdapter(private val inflater: LayoutInflater, private val view: View?) : GoogleMap.InfoWindowAdapter {

    /**
     * Returning null keeps the map's default window frame, so the map calls getInfoContents for
     * the inner view.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }

    override fun getInfoContents(marker: Marker?): View {
        val parent = view?.findViewById<View>(R.id.map) as FrameLayout
        val view = inflater.inflate(R.layout.custom_info_window, parent, false)

        val title: TextView = view.findViewById(R.id.title_info_window)
        title.text = marker?.title

        val snippet: TextView = view.findViewById(R.id.snippet_info_window)
        // Newlines in the snippet become spaces, so "a\nb" shows as "a b".
        snippet.text = marker?.snippet?.replace("\n", " ")
        return view
    }

}
