/*
 * Shows facilities in a RecyclerView and narrows them by search text. The adapter keeps the full
 * list and a shown list, mFiltered, which starts as that same list object; getItemCount and
 * onBindViewHolder read only mFiltered. getFilter matches text anywhere in the name or address on
 * a worker thread and swaps mFiltered in publishResults, while exactFilter swaps it at once on the
 * caller's thread for whole-name matches. Tapping a row sends the bound facility to the
 * FacilityListener, and tapping its caret button pushes an EditFacilityFragment for that facility
 * onto the back stack.
 */
package com.jalrevel.storagegenie.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.EditFacilityFragment
import com.jalrevel.storagegenie.MainActivity
import com.jalrevel.storagegenie.getAddress
import com.jalrevel.storagegenie.inflate
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.R

import android.widget.ImageButton
import android.widget.TextView

class FacilityRecyclerAdapter(private val facilities:MutableList<Facility>, private val listener: FacilityListener,
                              private val fragmentManager:FragmentManager):RecyclerView.Adapter<FacilityRecyclerAdapter.FacilityHolder>(), Filterable {

    /**
     * The list actually displayed: either the full list itself, by reference, or a new list built
     * by a filter, so every position refers to this list.
     */
    private var mFiltered:MutableList<Facility>

    init {
        mFiltered = facilities
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FacilityHolder {
       return FacilityHolder(parent.inflate(R.layout.facility_recycler_item, false),listener, fragmentManager)
    }

    override fun getItemCount(): Int {
       return mFiltered.size
    }

    override fun onBindViewHolder(holder: FacilityHolder, position: Int) {
        // Binds only when position lies inside mFiltered; otherwise the holder keeps whatever it
        // showed before.
        if(mFiltered.size >0 && mFiltered.size > position){
            holder.bindFacility(mFiltered[position])
        }
    }

    class FacilityHolder(v:View, listener: FacilityListener, fragmentManager: FragmentManager):RecyclerView.ViewHolder(v), View.OnClickListener{

        private var view = v
        /**
         * Null until bindFacility runs, so a click before the first bind passes null to the
         * listener.
         */
        private var facility:Facility?=null
        private var mListener = listener
        private var supportFragmentManager = fragmentManager

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            mListener.onClick(v,facility)
        }

        fun bindFacility(facility: Facility){
            this.facility = facility
            val fName = view.findViewById<TextView>(R.id.facilityNameTv)
            fName.text = facility.name.capitalize()
            val company = view.findViewById<TextView>(R.id.facilityCompanyTv)
            company.text = facility.companyName.toUpperCase()
            val address = view.findViewById<TextView>(R.id.facilityAddressTv)
            address.text = facility.getAddress()
            val imageButton = view.findViewById<ImageButton>(R.id.addFacilityItemCaret)
            // A new listener is set on each bind and replaces the previous one, so the caret
            // always edits the facility bound last.
            imageButton.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.add(R.id.contentContainer, EditFacilityFragment.newInstance(facilityId = facility.id), MainActivity.ADD_UNITS_TAG)
                    transaction.addToBackStack("")
                    // Lets the transaction be committed even after the activity has saved its
                    // state, at the risk of losing it if that state is restored.
                    transaction.commitAllowingStateLoss()
                }

            })
        }

    }

    interface FacilityListener{
        fun onClick(v:View?, facility: Facility?)
    }

    override fun getFilter(): Filter {
        return object :Filter(){
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val constraintString = charSequence.toString()
                // This runs on a worker thread, so the shown list is left to publishResults.
                val filtered: MutableList<Facility>
                // Empty text returns the full list itself, so every facility shows again.
                if (constraintString.length == 0) {
                    filtered = facilities
                } else {
                    val filteredList = ArrayList<Facility>()
                    for (facility in facilities) {
                        // Case-insensitive substring match on the name or the formatted address;
                        // for example "park" matches a facility named "Parkside".
                        if (facility.name.toLowerCase().contains(constraintString.toLowerCase())
                                || facility.getAddress().toLowerCase().contains(constraintString.toLowerCase())) {
                            filteredList.add(facility)
                        }
                    }
                    filtered = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Leaves the shown list unchanged if the results hold no list.
                if(filterResults.values !is MutableList<*> )return
                mFiltered = filterResults.values as MutableList<Facility>
                notifyDataSetChanged()
            }

        }
    }

    // Keeps only the facilities whose name equals the text, ignoring case
    fun exactFilter(charSequence:CharSequence){
        val constraintString = charSequence.toString()
        // Empty text shows the full list again, as in getFilter.
        if (constraintString.length == 0) {
            mFiltered = facilities
            notifyDataSetChanged()
        } else {
            val filteredList = ArrayList<Facility>()
            for (facility in facilities) {
                // Whole-name equality, so "park" does not match "Parkside", unlike getFilter.
                if (facility.name.toLowerCase() == constraintString.toLowerCase()){
                    filteredList.add(facility)
                }
            }
            mFiltered = filteredList
            notifyDataSetChanged()
        }
    }

}
