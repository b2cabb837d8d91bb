/*
 * Shows a RecyclerView list of devices, each row with a name, a signal-strength view, status text
 * and a status button tinted by the status colour. updateDevices edits the adapter's own list in
 * place and rebinds every row. Each bind sets click handling, colours and text, then uses an
 * access point's name from the seed database when one matches the row's beacon. Row clicks go to
 * the single listener given to setOnItemClickListener.
 */
package com.jalrevel.storagegenie.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.getKeypadId
import com.jalrevel.storagegenie.R
import com.jalrevel.storagegenie.StorageGenie
import com.jalrevel.storagegenie.ui.components.OpenButton
import com.jalrevel.storagegenie.ui.components.SignalStrengthView

class DeviceAdapter(private var deviceList: MutableList<DeviceItem>) :
    RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val signalStrengthView: SignalStrengthView = view.findViewById(R.id.signalStrengthView)
        val deviceName: TextView = view.findViewById(R.id.deviceName)
        val deviceStatusButton: OpenButton = view.findViewById(R.id.deviceStatusButton)
        val deviceStatus: TextView = view.findViewById(R.id.deviceStatus)
    }

    /**
     * Null until setOnItemClickListener is called, so clicks before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(deviceItem: DeviceItem)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.device_item, parent, false)
        return DeviceViewHolder(view)
    }

    fun beaconStatusString(status: BeaconStatus) = when(status) {
        BeaconStatus.AVAILABLE -> "Available"
        BeaconStatus.RESTRICTED -> "Restricted"
        BeaconStatus.GET_CLOSER -> "Move Closer"
    }

    fun signalStrengthToStatus(signal: SignalStrength) = when(signal) {
        else -> BeaconStatus.AVAILABLE
    }

    /**
     * Buckets an RSSI in dBm: 0 to -75 is HIGH, -76 to -85 is MEDIUM, and anything else, including
     * positive values and values below -85, is LOW. For example, -80 gives MEDIUM and -90 gives
     * LOW.
     */
    fun categorizeSignalStrength(dBm: Int): SignalStrength {
        return when {
            dBm <= 0 && dBm >= -75 -> SignalStrength.HIGH
            dBm <= -76 && dBm >= -85 -> SignalStrength.MEDIUM
            else -> SignalStrength.LOW
        }
    }

    private fun colorForStatus(status: BeaconStatus) = when(status) {
        BeaconStatus.AVAILABLE -> Color.rgb(92, 172, 118)
        BeaconStatus.RESTRICTED -> Color.rgb(204, 92, 77)
        BeaconStatus.GET_CLOSER -> Color.rgb(204, 179, 77)
    }

    /**
     * Replaces the contents of the list the adapter was built with rather than swapping the
     * reference, then redraws all rows.
     */
    fun updateDevices(newDevices: List<DeviceItem>) {
        deviceList.clear()
        deviceList.addAll(newDevices)
        notifyDataSetChanged()  // Notify RecyclerView to refresh
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val currentItem = deviceList[position]

        // The lambda captures this bind's item, and a later rebind of the holder replaces it.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(currentItem)
        }

        holder.deviceName.text = currentItem.name
        holder.deviceStatusButton.setRingStrokeColor(colorForStatus(currentItem.status))
        holder.deviceStatus.setTextColor(colorForStatus(currentItem.status))
        holder.deviceStatus.text = beaconStatusString(currentItem.status)
        holder.deviceStatusButton.isEnabled = true

        holder.signalStrengthView.signalStrength = currentItem.signalStrength

        // A null beacon gives the id -1, and the row name is overridden only when getAccessPoint
        // returns an access point.
        StorageGenie.seedDb.getAccessPoint(currentItem.beacon?.getKeypadId() ?: -1)?.apply {
            holder.deviceName.text = this.name
        }
    }


    override fun getItemCount() = deviceList.size
}
