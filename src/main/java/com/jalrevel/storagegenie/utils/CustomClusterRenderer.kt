/*
 * Draws map clusters and single items of a ClusterManager of MapClusterItem in one colour given at
 * construction; DefaultClusterRenderer does the clustering and drawing, and these overrides only
 * put that colour on cluster bubbles and single-item icons.
 */
package com.jalrevel.storagegenie.utils

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.jalrevel.storagegenie.getMarkerIcon

class CustomClusterRenderer(
    context: Context, map: GoogleMap,
    clusterManager: ClusterManager<MapClusterItem>,
    color: String,
) : DefaultClusterRenderer<MapClusterItem>(context, map, clusterManager) {

    private var mColor: String = "#8868DE"

    init {
        mColor = color
    }

    /**
     * Every cluster gets the same colour whatever its size; Color.parseColor throws
     * IllegalArgumentException if the colour string cannot be parsed.
     */
    override fun getColor(clusterSize: Int): Int {
        return Color.parseColor(mColor)
    }

    override fun onBeforeClusterItemRendered(item: MapClusterItem, markerOptions: MarkerOptions?) {
        // single items get a marker icon in the renderer's colour
        markerOptions?.icon(getMarkerIcon(mColor))
        // The icon is set before super runs, and a null markerOptions skips it.
        super.onBeforeClusterItemRendered(item, markerOptions)
    }

    override fun onClusterRendered(cluster: Cluster<MapClusterItem>, marker: Marker) {
        super.onClusterRendered(cluster, marker)
    }
}
