package com.jalrevel.storagegenie.utils

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.getAddress

/**
 * One facility on the map: its marker shows the name, and the address as the info window's
 * snippet.
 */
class MapClusterItem(val facility: Facility) : ClusterItem {
    override fun getPosition(): LatLng = LatLng(facility.latitude, facility.longitude)

    override fun getTitle(): String = facility.name

    override fun getSnippet(): String = facility.getAddress()
}
