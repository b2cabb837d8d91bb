/*
 * Backs an editable list of tenant units. Each row has a searchable unit-number spinner (or a
 * placeholder when the unit's number is not among the choices), an access-code field and a remove
 * button. The spinner listener and the text watcher write into the unit at the holder's current
 * position, and adapterUnits exposes that same list. Rows are removed through removeUnit, which
 * notifies the DeleteListener once only one unit is left.
 */
package com.jalrevel.storagegenie.adapters

import android.content.Context
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.DeleteListener
import com.jalrevel.storagegenie.hide
import com.jalrevel.storagegenie.inflate
import com.jalrevel.storagegenie.show
import com.jalrevel.storagegenie.Models.TenantUnit
import com.jalrevel.storagegenie.R
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

class EditUnitsRecyclerAdapter(
    private val context: Context,
    private val nonTenant: Boolean,
    private  val units: MutableList<TenantUnit>,
    private val unitNumbers: List<String>,
    private val listener: DeleteListener
) : RecyclerView.Adapter<EditUnitsRecyclerAdapter.AddUnitsHolder>() {

    /**
     * Each holder owns its own ArrayAdapter of unit numbers, which is attached to the spinner once
     * in init and reused across binds.
     */
    class AddUnitsHolder(v: View, val adapter: ArrayAdapter<String>) : RecyclerView.ViewHolder(v) {
        private var view: View = v

        init {
            view.findViewById<SearchableSpinner>(R.id.unit_number_spinner).apply {
                this.adapter = this@AddUnitsHolder.adapter
            }
            view.findViewById<SearchableSpinner>(R.id.unit_number_spinner).setTitle("Select Unit Number")
        }


        fun bindUnit(unit: TenantUnit, size: Int, adp: EditUnitsRecyclerAdapter) {
            // The remove button shows only when there is more than one unit; INVISIBLE rather than
            // GONE keeps its layout space.
            if (size > 1) {
                view.findViewById<ImageButton>(R.id.btn_remove_unit).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageButton>(R.id.btn_remove_unit).visibility = View.INVISIBLE
            }

            view.findViewById<ImageButton>(R.id.btn_remove_unit).setOnClickListener {
                // adapterPosition is read at click time, so the row removed is the one at its
                // current position after earlier removals.
                adp.removeUnit(adapterPosition)
            }

            // getPosition gives -1 when the unit's number is not among the choices, for example a
            // null or unlisted number, and then the placeholder text shows instead of the spinner.
            val position: Int = adapter.getPosition(unit.number)
            toggleSpinner(position != -1)
            // Tapping the placeholder swaps in the spinner and opens its dialog straight away by
            // sending it a touch-up.
            view.findViewById<TextView>(R.id.unit_spinner_holder).setOnClickListener {
                toggleSpinner(true);
                view.findViewById<SearchableSpinner>(R.id.unit_number_spinner).apply {
                    touchUp(this)
                }
            }
            view.findViewById<SearchableSpinner>(R.id.unit_number_spinner).apply { setSelection(position) }
            view.findViewById<EditText>(R.id.entry_code_et).apply {
                setText(unit.accessCode)
            }
        }

        private fun toggleSpinner(visible: Boolean) {
            if (visible) {
                view.findViewById<SearchableSpinner>(R.id.unit_number_spinner).apply {
                    show()
                }
                view.findViewById<TextView>(R.id.unit_spinner_holder).apply {
                    hide()
                }
            } else {
                view.findViewById<SearchableSpinner>(R.id.unit_number_spinner).apply {
                    hide()
                }
                view.findViewById<TextView>(R.id.unit_spinner_holder).apply {
                    show()
                }
            }
        }

        // Sends an ACTION_UP event so the spinner opens its dialog
        private fun touchUp(view: View) {
            view.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100,
                MotionEvent.ACTION_UP,
                0f,
                0f,
                0
            ))
        }
    }

    /**
     * bindUnit runs first, so its setText fires any watcher left from the holder's previous bind
     * before that watcher is swapped below.
     */
    override fun onBindViewHolder(holder: AddUnitsHolder, position: Int) {
        holder.bindUnit(units[position], units.count(), this)
        holder.itemView.apply {
            findViewById<SearchableSpinner>(R.id.unit_number_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // The position is looked up when the selection fires, so it follows the row
                    // after removals.
                    val unit = units[holder.adapterPosition]
                    // selectedItem is null when nothing is selected, and the unit's number then
                    // becomes null.
                    unit.number = findViewById<SearchableSpinner>(R.id.unit_number_spinner).selectedItem?.toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            findViewById<EditText>(R.id.entry_code_et).apply {
                // A recycled row's field keeps its watcher in its tag, so a rebind replaces it.
                (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
                tag = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Each edit overwrites the unit's access code with the whole text of the
                        // field.
                        units[holder.adapterPosition].accessCode = s.toString()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }.also { addTextChangedListener(it) }
            }
            findViewById<LinearLayout>(R.id.unit_number_view).apply {
                // Non-tenant lists hide the unit-number section with GONE, so it takes no space.
                if (nonTenant) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                }
            }
        }
    }

    override fun getItemCount() = units.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddUnitsHolder {
        val v = parent.inflate(R.layout.add_unit_list_item, false)
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, unitNumbers)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return AddUnitsHolder(v, adapter)
    }

    fun removeUnit(pos: Int) {
        // Positions at or past the end of the list are ignored, and so is -1, the position of a
        // row already being removed.
        if (pos >= 0 && units.size > pos) {
            units.removeAt(pos)
            notifyItemRemoved(pos)
            // For example, with two units, removing either one leaves a single unit, and the
            // listener is called with 0, that unit's position.
            if (units.size == 1) {
                listener.onClick(0)
            }
        }
    }

    /**
     * Returns the same list the rows edit, so callers see each spinner and code change.
     */
    val adapterUnits get() = units
}
