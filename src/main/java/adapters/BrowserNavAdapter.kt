package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.BrowserNavBinding
import net.garnovan.android.sshserver.tv.R
import storage.BrowserItem

/**
 * The path of the browser's folder: first the volume list (a null item), then the folders from the
 * volume root down to the folder shown.
 *
 * @property roots the volumes, as listed by the first entry
 * @property callback told of a click with the action, the position, the item (null for the volume
 * list) and the button
 */
class BrowserNavAdapter(
    private val context: Context,
    private val roots: List<BrowserItem>,
    private val callback: (BrowserAdapter.Action, Int, BrowserItem?, View) -> Unit
) : RecyclerView.Adapter<BrowserNavAdapter.NavViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    private val path = ArrayList<BrowserItem?>().apply { add(null) }

    fun setCurrent(folder: BrowserItem?) {
        path.clear()
        var item = folder
        while (item != null) {
            path.add(0, item)
            item = item.parent
        }
        path.add(0, null)
        notifyDataSetChanged()
    }

    override fun getItemCount() = path.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavViewHolder {
        val holder = NavViewHolder(BrowserNavBinding.inflate(inflater, parent, false))
        val listener = View.OnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) callback(BrowserAdapter.Action.ITEM_CLICKED, position, path[position], it)
        }
        holder.binding.button.setOnClickListener(listener)
        holder.binding.imageButton.setOnClickListener(listener)
        return holder
    }

    override fun onBindViewHolder(holder: NavViewHolder, position: Int) {
        val item = path[position]
        // The volume list is an icon button, each folder a text button.
        holder.binding.imageButton.visibility = if (item == null) View.VISIBLE else View.GONE
        holder.binding.imageButton.contentDescription = context.getString(R.string.browser_volumes, roots.size)
        holder.binding.button.visibility = if (item == null) View.GONE else View.VISIBLE
        holder.binding.button.text = item?.name
    }

    class NavViewHolder(val binding: BrowserNavBinding) : RecyclerView.ViewHolder(binding.root)
}
