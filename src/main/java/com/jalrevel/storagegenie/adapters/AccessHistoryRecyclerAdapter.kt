/*
 * Shows a scrolling list that mixes date header rows with access event rows, and asks a listener
 * for more rows when scrolling reaches the end. The scroll listener registered at construction
 * calls onLoadMore and then sets a loading flag, which blocks further requests until setLoaded
 * clears it. The caller must call setLoaded once new rows are added, or no more loads are
 * requested. The type each item reports decides both which holder onCreateViewHolder builds and
 * which bind method onBindViewHolder calls.
 */
package com.jalrevel.storagegenie.adapters

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrevel.storagegenie.Models.AccessItem
import com.jalrevel.storagegenie.Models.AccessListItem
import com.jalrevel.storagegenie.Models.HeaderItem
import com.jalrevel.storagegenie.OnLoadMoreListener
import com.jalrevel.storagegenie.R
import com.jalrevel.storagegenie.inflate
import com.jalrevel.storagegenie.toTime

class AccessHistoryRecyclerAdapter(private val context: Context, private val listItems: List<AccessListItem>, private val recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Despite its name, this holds the first visible adapter position, refreshed on every scroll
     * event.
     */
    private var lastVisibleItem: Int = -1
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var loading = false
    private val visibleThreshold = 50
    /**
     * The RecyclerView must already have a LinearLayoutManager before this adapter is built, or
     * this cast throws.
     */
    private val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = layoutManager.getItemCount()
                visibleItemCount = layoutManager.getChildCount()
                lastVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // UP to you to determine rv position diff. (visible - last)
                if (!loading && lastVisibleItem + visibleItemCount >= totalItemCount) {
                    Log.i(javaClass.name, "End OF List")
                    onLoadMoreListener?.onLoadMore()
                    // This is set after the listener call, so a setLoaded made synchronously
                    // inside onLoadMore is overwritten; setLoaded has to run after onLoadMore
                    // returns.
                    loading = true
                }
            }
        })
    }
    override fun getItemViewType(position: Int): Int = listItems[position].getType()
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on the item's class matching its reported type, the same rule
        // onCreateViewHolder uses to pick the holder.
        if (getItemViewType(position)==AccessListItem.TYPE_HEADER){
            (holder as HeaderHolder).bindHeader(listItems[position] as HeaderItem)
        } else {
            (holder as AccessActivityHolder).bindHistory(listItems[position] as AccessItem)
        }
    }

    /**
     * Any type other than TYPE_HEADER gets an access event row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == AccessListItem.TYPE_HEADER){
            HeaderHolder(parent.inflate(R.layout.access_history_header, false))
        } else {
            AccessActivityHolder(parent.inflate(R.layout.access_history_item, false))
        }
    override fun getItemCount(): Int = listItems.size

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Binds one access event row: a title, the unit, the time, and a status text and icon chosen
     * from the event type.
     */
    class AccessActivityHolder(v: View) : RecyclerView.ViewHolder(v){
        private var view: View = v
        fun bindHistory(accessItem: AccessItem){
            // Example: device name D with full name N shows "D • N"; with an empty device name,
            // only the full name shows.
            var fullName = accessItem.accessActivity.fullName
            if(accessItem.accessActivity.deviceName.count()>0){
                fullName = accessItem.accessActivity.deviceName
                if(accessItem.accessActivity.fullName.count()>0){
                    fullName += " \u2022 ${accessItem.accessActivity.fullName}"
                }
            }
            view.findViewById<TextView>(R.id.access_details_tv)?.text = fullName
            view.findViewById<TextView>(R.id.access_unit_tv)?.text = "Unit ${accessItem.accessActivity.unitNumber}"
            view.findViewById<TextView>(R.id.access_time_tv)?.text = accessItem.accessActivity.createdDate.toTime()
            // The status and icon are reset on every bind because holders are recycled. An
            // unmatched event type keeps "Unknown" with the wrong-code icon.
            view.findViewById<TextView>(R.id.access_status_tv)?.text = "Unknown"
            view.findViewById<ImageView>(R.id.access_history_icon)?.setImageResource(R.drawable.tenant_wrong_code)
            // The event type is lowercased, so matching ignores its case.
            when(accessItem.accessActivity.eventType.toLowerCase()){
                "invalid access area"->{
                    view.findViewById<TextView>(R.id.access_status_tv)?.text = "Access Denied: Access Area"
                    view.findViewById<ImageView>(R.id.access_history_icon)?.setImageResource(R.drawable.tenant_wrong_code)
                }
                "invalid access time"->{
                    view.findViewById<TextView>(R.id.access_status_tv)?.text = "Access Denied: After Hours"
                    view.findViewById<ImageView>(R.id.access_history_icon)?.setImageResource(R.drawable.tenant_after_hours)
                }
                "access granted"->{
                    view.findViewById<TextView>(R.id.access_status_tv)?.text = "Access Granted"
                    view.findViewById<ImageView>(R.id.access_history_icon)?.setImageResource(R.drawable.tenant_granted)
                }
                "delinquent"->{
                    view.findViewById<TextView>(R.id.access_status_tv)?.text = "Access Denied: Payment Issue"
                    view.findViewById<ImageView>(R.id.access_history_icon)?.setImageResource(R.drawable.tenant_payment_issue)
                }
                else->{}
            }
        }
    }

    class HeaderHolder(v: View) : RecyclerView.ViewHolder(v){
        private var view: View = v
        fun bindHeader(headerItem: HeaderItem){
            view.findViewById<TextView>(R.id.header_item_date_tv)?.text = headerItem.date
        }
    }
    /**
     * Clears the loading flag so the next scroll to the end can request more rows again.
     */
    fun setLoaded(){
        loading=false
    }
}
