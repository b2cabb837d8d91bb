/*
 * Shows a tenant's facilities, binding each row's title, company and address as they are stored.
 * It has no filtering and no edit button. A row tap reports only the adapter position to the
 * TenantFacilityListener, so the listener must map that position back to a facility itself.
 */
package com.jalrevel.storagegenie.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.getAddress
import com.jalrevel.storagegenie.inflate
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.R
import com.jalrevel.storagegenie.TenantFacilityListener

import android.widget.TextView

class TenantFacilityRecyclerAdapter(private val context: Context,
                                    private val tenantFacilities:MutableList<Facility>,
                                     private val listener: TenantFacilityListener):RecyclerView.Adapter<TenantFacilityRecyclerAdapter.TenantFacilityHolder>() {
    override fun onBindViewHolder(holder: TenantFacilityHolder, position: Int) {
        holder.bindTenantFacility(tenantFacilities.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TenantFacilityHolder {
      return TenantFacilityHolder(parent.inflate(R.layout.tenant_facility_recycler_item, false), listener)
    }

    override fun getItemCount(): Int {
       return tenantFacilities.size
    }

    class TenantFacilityHolder(v:View, private val listener: TenantFacilityListener):RecyclerView.ViewHolder(v), View.OnClickListener{

        private var view:View?=null

        init {
            view = v
            v.setOnClickListener(this)
        }

        fun bindTenantFacility(facility: Facility?){
            // A null facility sets all three texts to null, which leaves the fields blank.
            view?.findViewById<TextView>(R.id.tenantFacilityTitleTv)?.text = facility?.name
            view?.findViewById<TextView>(R.id.tenantFacilityCompanyTv)?.text = facility?.companyName
            view?.findViewById<TextView>(R.id.tenantFacilityAddressTv)?.text = facility?.getAddress()

        }

        override fun onClick(v: View?) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
            // or before a data change has been laid out.
            listener.onClick(adapterPosition)
        }
    }
}
