/*
 * Shows one facility's access history as a list grouped under date headers. The facility id
 * arrives through the arguments bundle. onActivityCreated reads that id, wires up the RecyclerView
 * and buttons, then calls setupRecyclerView. setupRecyclerView shows the local tenantDb data at
 * once and, after a short delay, loadAccessHistory fetches through DataManager. Both
 * loadAccessHistory and pull-to-refresh finish by calling refresh, which refills the accessHistory
 * list that the adapter also holds. The toolbar view is hidden in onCreateView and shown again in
 * onDestroy.
 */
package com.jalrevel.storagegenie

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalrevel.storagegenie.Models.AccessActivity
import com.jalrevel.storagegenie.Models.AccessItem
import com.jalrevel.storagegenie.Models.AccessListItem
import com.jalrevel.storagegenie.Models.HeaderItem
import com.jalrevel.storagegenie.adapters.AccessHistoryRecyclerAdapter
import com.jalrevel.storagegenie.data.DataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class HistoryFragment : Fragment() {

    companion object {

        const val FACILITY_ID_KEY = "facilityId"

        /**
         * Puts facilityId under FACILITY_ID_KEY so that onActivityCreated can read it back.
         * Without these arguments, onActivityCreated returns before any setup.
         */
        fun newInstance(facilityId: Int): HistoryFragment {
            val frag = HistoryFragment()

            val args = Bundle()
            args.putInt(FACILITY_ID_KEY, facilityId)

            frag.arguments = args

            return frag
        }

    }

    private lateinit var layoutManager: LinearLayoutManager
    lateinit var adapter: AccessHistoryRecyclerAdapter
    var dialog: AlertDialog? = null

    /**
     * Holds -1 until onActivityCreated copies the argument in.
     */
    var facilityId: Int = -1
    /**
     * The adapter receives this same list instance, so every reload clears and refills it in place
     * rather than assigning a new list.
     */
    var accessHistory: MutableList<AccessListItem> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)

        val mainActivity = activity
        mainActivity?.findViewById<View>(R.id.toolbarRef)?.hide()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If either value is null, nothing below runs and the lateinit adapter and layoutManager
        // stay unassigned.
        val activity = this.activity ?: return
        val args = this.arguments ?: return

        // Bundle.getInt returns 0 when the key is absent.
        facilityId = args.getInt(FACILITY_ID_KEY)

        layoutManager = LinearLayoutManager(activity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.accessHistoryRecyclerView)
        recyclerView.layoutManager = layoutManager

        setupRecyclerView()

        // Done button to dismiss history fragment
        val doneBtn = requireView().findViewById<Button>(R.id.history_btn_done)
        doneBtn.setOnClickListener {
            fragmentManager?.popBackStack()
        }

        val swipeContainer = requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        // Refreshes without the ProgressBar, because the swipe layout shows its own spinner;
        // loadMoreHistory turns that spinner off when the fetch ends.
        swipeContainer.setOnRefreshListener { loadMoreHistory() }

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(this::class.java.name, "Destroyed History Fragment")
        activity?.findViewById<View>(R.id.toolbarRef)?.show()
    }

    private fun setupRecyclerView() {
        val activity = this.activity ?: return

        accessHistory.clear()
        // Fills the list from the local database first, so something is shown before any network
        // fetch.
        accessHistory.addAll(StorageGenie.tenantDb.getAccessHistoryForFacility(facilityId).getListItems())

        if (accessHistory.isEmpty()) {
            requireView().findViewById<TextView>(R.id.accessHistoryEmptyView).show()
        } else {
            requireView().findViewById<TextView>(R.id.accessHistoryEmptyView).hide()
        }

        adapter = AccessHistoryRecyclerAdapter(
            activity,
            accessHistory,
            requireView().findViewById(R.id.accessHistoryRecyclerView)
        )
        requireView().findViewById<RecyclerView>(R.id.accessHistoryRecyclerView).adapter = adapter
        adapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
            }
        })
        Log.d(this::class.java.name, "Refreshing History with ${accessHistory.size} items")
        adapter.notifyDataSetChanged()

        // Runs the network load 250 ms after the local list is on screen.
        Handler().postDelayed({ loadAccessHistory() }, 250)
    }

    internal fun refresh(shouldScrollToBottom: Boolean) {
        accessHistory.clear()
        // Notifies right after clearing, so the adapter does not keep item counts for entries that
        // are gone while the list is refilled.
        adapter.notifyDataSetChanged()

        GlobalScope.async(Dispatchers.Main) {
            // Both coroutines use Dispatchers.Main, so the database read runs on the main thread;
            // the await only orders the steps after it.
            val asyncLoad = GlobalScope.async(Dispatchers.Main) {
                accessHistory.addAll(StorageGenie.tenantDb.getAccessHistoryForFacility(facilityId).getListItems())
            }
            asyncLoad.await()

            if (accessHistory.isEmpty()) {
                requireView().findViewById<TextView>(R.id.accessHistoryEmptyView).show()
            } else {
                requireView().findViewById<TextView>(R.id.accessHistoryEmptyView).hide()
            }

            Log.d(this::class.java.name, "Refreshing History with ${accessHistory.size} items")
            adapter.notifyDataSetChanged()

            if (shouldScrollToBottom) {
                // Scrolls to the last item, the newest entry under the date ordering that
                // getListItems depends on.
                requireView().findViewById<RecyclerView>(R.id.accessHistoryRecyclerView).scrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    /**
     * Parses through the access activity list, and formats it into a usable list for our recyclerview
     *
     * Note: we are heavily relying on the fact that the activity list comes sorted by date.
     * That allows us to sort by date and maintain that date sort, while allowing us to insert
     * headers amongst the access events (e.g. [Header 1, Access 1, Access 2, Header 2, Access 3])
     */
    fun List<AccessActivity>.getListItems(): MutableList<AccessListItem> {
        // mutableMapOf keeps insertion order, so each group appears where its date first occurs.
        // Unsorted input such as dates A, B, A gives [Header A, 1, 3, Header B, 2].
        val groups = mutableMapOf<String, MutableList<AccessActivity>>()
        forEach {
            // The key is the part of the formatted date before the first ";", so entries whose
            // text matches up to that point share one header.
            val date = it.createdDate.toDate().split(";")[0]
            groups.getOrPut(date, { mutableListOf() }).add(it)
        }

        return groups.flatMap {
            val header: AccessListItem = HeaderItem(it.key)
            val accessItems = it.value.map { AccessItem(it) }
            // Expands each group into a header followed by its items; flatMap then joins all
            // groups into one flat list.
            listOf(header, *accessItems.toTypedArray())
        }.toMutableList()
    }

    private fun loadMoreHistory(showLoader: Boolean = false) {
        Log.i(this::class.java.name, "Loading More History")
        if (showLoader) {
            requireView().findViewById<ProgressBar>(R.id.accessHistoryProgress).show()
        }

        GlobalScope.async(Dispatchers.Main) {
            // If the fragment is detached, the fetch is skipped and neither the loader nor the
            // swipe spinner is reset.
            val activity = activity ?: return@async
            DataManager.getAccessHistory(activity, facilityId).await()
            Log.i(this::class.java.name, "Loaded More History")
            if (showLoader) {
                requireView().findViewById<ProgressBar>(R.id.accessHistoryProgress).hide()
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
            // refresh(true) re-reads the database after the fetch and scrolls to the end.
            refresh(true)
            adapter.setLoaded()
        }
    }

    private fun loadAccessHistory() {
        GlobalScope.async(Dispatchers.Main) {
            val activity = activity ?: return@async
            val context = this@HistoryFragment.context ?: return@async
            // When offline, no fetch runs. The list keeps its local data and only a no-network
            // dialog is shown after NETWORK_ALERT_DELAY.
            if (!activity.getNetworkAccessible()) {
                Handler().postDelayed({
                    this@HistoryFragment.activity?.showNoNetworkDialogIfNeeded(false)
                }, Constants.NETWORK_ALERT_DELAY)
            } else {
                // The dialog is kept in a field so it can be dismissed once the fetch completes.
                dialog = showProgressDialog(context, "Updating Access History…")
                DataManager.getAccessHistory(activity, facilityId).await()
                dialog?.dismiss()
                // Re-reads tenantDb once the fetch has finished, without scrolling.
                refresh(false)
            }
        }
    }
}
