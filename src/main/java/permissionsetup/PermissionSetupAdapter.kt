/*
 * Binds a list of PermissionSetupItem to rows that show each item's rationale and a check box
 * mirroring its granted flag. The list is kept by reference, so changes to its items, such as
 * granted, appear once the owner tells the adapter to rebind. A tap on a row hands its current
 * position and its item to onItemClick.
 */
package permissionsetup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.garnovan.android.sshserver.tv.R

/**
 * Lists the permissions with their reasons; a tap on a row asks for that permission.
 */
class PermissionSetupAdapter(
    context: Context,
    private val items: List<PermissionSetupItem>,
    private val onItemClick: (Int, PermissionSetupItem) -> Unit
) : RecyclerView.Adapter<PermissionSetupAdapter.ViewHolder>() {
    /**
     * Created once from the given context and reused for every row.
     */
    private val inflater = LayoutInflater.from(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rationale: TextView = view.findViewById(R.id.text_view_rationale)
        val granted: CheckBox = view.findViewById(R.id.checkbox_granted)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.adapter_permission_setup, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.rationale.text = item.rationale
        holder.granted.isChecked = item.granted
        // bindingAdapterPosition is read at tap time, so the index stays correct if rows moved
        // after binding, and it is -1 (NO_POSITION) if the row was removed; the item is the one
        // captured at bind time.
        holder.itemView.setOnClickListener { onItemClick(holder.bindingAdapterPosition, item) }
    }

    override fun getItemCount(): Int = items.size
}
