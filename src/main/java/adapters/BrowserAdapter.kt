package adapters

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.binding.BrowserItemBinding
import app.binding.BrowserRootBinding
import net.garnovan.android.sshserver.tv.R
import storage.BrowserItem
import storage.RootObject

/**
 * The volumes (with their free space) or the sub folders of the folder shown by the browser.
 *
 * @property callback told of a click with the action, the position, the item and the row
 */
class BrowserAdapter(
    private val context: Context,
    private val callback: (Action, Int, BrowserItem, View) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class Action { ITEM_CLICKED }

    private val inflater = LayoutInflater.from(context)

    private val items = ArrayList<BrowserItem>()

    /**
     * Shows a copy of the list, so later changes to it show only after the next call.
     */
    fun setItems(list: List<BrowserItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] is RootObject) TYPE_ROOT else TYPE_FOLDER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = if (viewType == TYPE_ROOT)
            RootViewHolder(BrowserRootBinding.inflate(inflater, parent, false))
        else
            FolderViewHolder(BrowserItemBinding.inflate(inflater, parent, false))
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) callback(Action.ITEM_CLICKED, position, items[position], it)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is RootViewHolder) {
            val root = item as RootObject
            holder.binding.textViewTitle.text = root.volumeName
            holder.binding.imageView.setImageResource(R.drawable.storage_icon)
            val total = root.totalSpace
            holder.binding.textViewSpace.text = if (total > 0) context.getString(R.string.browser_format_space,
                Formatter.formatFileSize(context, root.freeSpace), Formatter.formatFileSize(context, total)) else ""
            // The bar's share of the row's width is the used share of the volume.
            val params = holder.binding.viewUsedSpace.layoutParams as ConstraintLayout.LayoutParams
            params.matchConstraintPercentWidth = if (total > 0) (total - root.freeSpace).toFloat() / total else 0f
            holder.binding.viewUsedSpace.layoutParams = params
        } else if (holder is FolderViewHolder) {
            holder.binding.textViewTitle.text = item.name
            holder.binding.imageView.setImageResource(R.drawable.folder_icon)
        }
    }

    class RootViewHolder(val binding: BrowserRootBinding) : RecyclerView.ViewHolder(binding.root)

    class FolderViewHolder(val binding: BrowserItemBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        private const val TYPE_ROOT = 0
        private const val TYPE_FOLDER = 1
    }
}
