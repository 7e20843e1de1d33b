/*
 * Shows recordings as rows of title, locale-formatted date and duration, and passes user actions
 * to a RecordItem listener. Rows work in two modes. Normally, a tap plays the recording and paints
 * its row in the accent colour. A long press switches the adapter into action mode, after which
 * taps toggle checkboxes and the listener keeps the set of selected records. Entering action mode
 * rebinds every row so the checkboxes appear.
 */
package com.daltevo.simplerecorder

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

class RecordListAdapter(
        private val records: ArrayList<RecordObject>,
        private val context: Context,
        private val listener: RecordItem,
        private val allSelected: Boolean,
        private var isActionModeOn: Boolean) : RecyclerView.Adapter<RecordListAdapter.ViewHolder>() {

    /**
     * Holder currently painted in the accent colour, set when a row is tapped or when the played
     * position is rebound, so the next tap can reset it to transparent.
     */
    private var currentSelected: ViewHolder? = null

    /**
     * Position of the row played last, -1 before any. Holders are recycled while scrolling, so
     * each bind colours its row from this, not from the holder it gets.
     */
    private var playedPosition = -1

    private var holderList: ArrayList<ViewHolder> = ArrayList()

    interface RecordItem {
        fun longClick(view: View)
        fun selectFile(item: RecordObject)
        fun playRecord(path: String)
        fun shareFile()
        fun renameFile(item: RecordObject)
        fun closeRecord()
        val selectedFiles: ArrayList<RecordObject>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_record, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each holder is stored once; contains is a linear search over all holders seen so far.
        if (!holderList.contains(holder)) holderList.add(holder)

        holder.title.text = records[position].title
        holder.date.text = DateFormat.getDateFormat(context).format(records[position].date)
        holder.duration.text = records[position].duration
        if (position == playedPosition) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            currentSelected = holder
        } else holder.itemView.setBackgroundColor(Color.TRANSPARENT)

        if (isActionModeOn) {
            holder.checkBox.visibility = View.VISIBLE
            // Ticked when the adapter was built with allSelected or the listener already holds
            // this record; contains uses data class equality, so records with identical fields
            // match.
            holder.checkBox.isChecked = allSelected || listener.selectedFiles.contains(records[position])
        } else holder.checkBox.visibility = View.INVISIBLE

        // Only consumed outside action mode; inside it the listener returns false and the press is
        // left unhandled.
        holder.itemView.setOnLongClickListener {
            if (!isActionModeOn) {
                listener.longClick(it)
                isActionModeOn = true
                listener.selectFile(records[holder.adapterPosition])
                holder.checkBox.isChecked = !holder.checkBox.isChecked
                listener.closeRecord()
                // Rebinds every row so all checkboxes become visible now that isActionModeOn is
                // true.
                notifyDataSetChanged()
                true
            } else
                false
        }

        // The CheckBox flips its own state on click, so only the listener is told.
        holder.checkBox.setOnClickListener {
            listener.selectFile(records[holder.adapterPosition])
        }

        holder.itemView.setOnClickListener {
            if (isActionModeOn) {
                listener.selectFile(records[holder.adapterPosition])
                // A tap on the row does not reach the CheckBox, so its state is flipped here to
                // match the selection.
                holder.checkBox.isChecked = !holder.checkBox.isChecked
            } else {
                listener.playRecord(records[position].path)
                // Clears the previous highlight first so only the newly tapped row keeps the
                // accent colour.
                if (currentSelected != null)
                    currentSelected!!.itemView.setBackgroundColor(Color.TRANSPARENT)

                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                currentSelected = holder
                playedPosition = position
            }
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tv_record_title)
        val date: TextView = v.findViewById(R.id.tv_record_date)
        val duration: TextView = v.findViewById(R.id.tv_record_duration)
        val checkBox: CheckBox = v.findViewById(R.id.cb_select_recording)

    }
}
