package com.jalrevel.storagegenie

import android.Manifest
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.adapters.CustomInfoWindowAdapter
import com.jalrevel.storagegenie.adapters.FacilityRecyclerAdapter
import com.jalrevel.storagegenie.utils.CustomClusterRenderer
import com.jalrevel.storagegenie.utils.MapClusterItem

/**
 * Lists the bundled facilities, filtered by the search box and drawn on the map; a facility
 * opens its units screen. The activity's cancel button leaves.
 */
class AddFacilityFragment : Fragment(), FacilityRecyclerAdapter.FacilityListener {

    private val facilities: MutableList<Facility> = mutableListOf()
    private lateinit var adapter: FacilityRecyclerAdapter
    private lateinit var mapView: MapView

    companion object {
        val locationPermission = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        fun newInstance(): AddFacilityFragment {
            return AddFacilityFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_facility, container, false)

        facilities.clear()
        facilities.addAll(StorageGenie.seedDb.getFacilityList())
        adapter = FacilityRecyclerAdapter(facilities, this, parentFragmentManager)

        view.findViewById<RecyclerView>(R.id.facilityRecyclerView).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = adapter
        }

        view.findViewById<EditText>(R.id.facilitySearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                adapter.filter.filter(s.toString())
            }
        })

        // Narrowed to the nearby facility when MainActivity asked for it; typing widens it again.
        if (inflater.context.getSharedPreferences().getShouldFilterFacilities()) {
            StorageGenie.seedDb.getFacility(inflater.context.getSharedPreferences().getNearbyFacility())
                ?.let { adapter.exactFilter(it.name) }
        }

        activity?.findViewById<Button>(R.id.btn_cancel)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { if (isAdded) parentFragmentManager.popBackStack() }
        }

        mapView = view.findViewById(R.id.mapView)
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            val context = view.context
            val color = String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(context, R.color.appColor))
            val clusterManager = ClusterManager<MapClusterItem>(context, map)
            clusterManager.renderer = CustomClusterRenderer(context, map, clusterManager, color)
            // The cluster manager's marker manager is the map's info window adapter, handing each
            // marker to its collection's adapter.
            clusterManager.markerCollection.setInfoWindowAdapter(CustomInfoWindowAdapter(layoutInflater, view))
            map.setOnCameraIdleListener(clusterManager)
            clusterManager.addItems(facilities.map { MapClusterItem(it) })
            facilities.firstOrNull()?.let {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 10f))
            }
            clusterManager.cluster()
        }
        return view
    }

    /**
     * A tapped facility opens its units screen over this one; Back returns here.
     */
    override fun onClick(v: View?, facility: Facility?) {
        facility ?: return
        parentFragmentManager.beginTransaction()
            .add(R.id.contentContainer, EditFacilityFragment.newInstance(facility.id), MainActivity.ADD_UNITS_TAG)
            .addToBackStack("")
            .commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }
}
