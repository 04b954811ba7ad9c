package ui.sftplog

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import net.garnovan.android.sshserver.tv.R
import app.sshauth.FxpCommandType
import app.sshauth.SftpStatus
import storage.LogEvent

/**
 * A [RecyclerView.Adapter] that is used by [RecyclerView]
 * to display SFTP logs list in [SftpLogFragment].
 *
 * @property context the [Context]
 * @property callback the callback on item click.
 * @property deleteCallback the callback on item delete.
 */
class SftpLogAdapter(
    private val context: Context,
    private val callback: (Int, LogEvent) -> Unit,
    private val deleteCallback: (Int, LogEvent) -> Unit
) : RecyclerView.Adapter<SftpLogAdapter.LogViewHolder>() {

    /**
     * The inflater.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The color used for the "OK" status color.
     */
    private val okColor = ContextCompat.getColor(context, R.color.log_ok)

    /**
     * The color used for the "Failed" status.
     */
    private val failedColor = ContextCompat.getColor(context, R.color.log_failed)

    /**
     * The tint of the direction icon when the direction is 0.
     */
    private val greenTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_600))

    /**
     * The tint of the direction icon for any other direction.
     */
    private val blueTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue_500))

    /**
     * The item callback for [differ].
     */
    private val diffCallback = LogDiffCallback()

    /**
     * The [AsyncListDiffer] holding the logs.
     */
    private val differ: AsyncListDiffer<LogEvent> = AsyncListDiffer(this, diffCallback)

    /**
     * Function to inflate the view for item.
     *
     * @param viewGroup the parent view
     * @param viewType the view type
     * @return the view holder
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LogViewHolder {
        // Passing false leaves attaching the row to the RecyclerView, which adds and recycles item
        // views itself.
        val view = inflater.inflate(R.layout.adapter_log, viewGroup, false)
        // Rows read their position only when clicked, so the list entry handed to the callbacks
        // follows the list as it is at click time. A holder with no position (NO_POSITION) ignores
        // the click.
        return LogViewHolder(
            view,
            { position: Int ->
                if (position != RecyclerView.NO_POSITION) this.callback(position, differ.currentList[position]) },
            { position: Int ->
                if (position != RecyclerView.NO_POSITION) this.deleteCallback(position, differ.currentList[position])
        })
    }

    /**
     * Function to bind item view.
     *
     * @param viewHolder the [LogViewHolder] to bind
     * @param position the position of the view holder.
     */
    override fun onBindViewHolder(viewHolder: LogViewHolder, position: Int) {
        val log = differ.currentList[position]
        viewHolder.usernameView.text = log.username
        viewHolder.ipView.text = log.ip
        viewHolder.timeView.text = log.timestamp
        // OK and EOF both count as success. In SFTP, EOF is the normal status at the end of a read
        // or directory listing.
        val isOk = log.requestIdentifier == SftpStatus.SSH_FX_OK.value ||
                log.requestIdentifier == SftpStatus.SSH_FX_EOF.value
        viewHolder.resultView.text = context.getString(
            if (isOk) R.string.format_log_result_ok else R.string.format_log_result_failed,
            log.requestIdentifier)
        viewHolder.resultView.setTextColor(if (isOk) okColor else failedColor)
        viewHolder.directionIcon.setImageResource(
            if (log.direction == 0) R.drawable.ic_keyboard_arrow_right else R.drawable.ic_keyboard_arrow_left)
        ImageViewCompat.setImageTintList(viewHolder.directionIcon,
            if (log.direction == 0) greenTint else blueTint)
        viewHolder.commandView.text = FxpCommandType.getShortName(
            FxpCommandType.from(log.pktType))
        // When both args are null or blank, the command value stays empty.
        val hasNoArgs = log.arg1.run { isNullOrBlank() } &&
                log.arg2.run { isNullOrBlank() }
        val commandValue = when {
            hasNoArgs -> ""
            // This branch runs only when the first arg is not blank, so the empty fallback only
            // satisfies the nullable type.
            log.arg2.run { isNullOrBlank() } -> log.arg1 ?: ""
            else -> context.getString(
                R.string.format_log_args, log.arg1, log.arg2
            )
        }.let { if (it.length > 255)
            context.getString(
                R.string.format_log_args_cut_off, it.substring(0, 255))
            else it
        }
        viewHolder.commandValueView.text = commandValue
    }

    /**
     * Submits new logs and invokes [callback] once the list is committed.
     */
    fun submitLogs(data: List<LogEvent>, callback: () -> Unit) {
        // The callback runs after the diff is committed, so currentList and getItemCount already
        // reflect the new data.
        differ.submitList(data) {callback.invoke()}
    }

    /**
     * Function to get the item's count.
     *
     * @return the item's count.
     */
    override fun getItemCount(): Int = differ.currentList.size

    /**
     * Function to get item ID.
     *
     * @param position the position of the item.
     * @return the ID.
     */
    override fun getItemId(position: Int): Long {
        // The id is the adapter position, so it changes whenever an item moves.
        return position.toLong()
    }

    /**
     * The [RecyclerView.ViewHolder] to represent a log information view.
     *
     * @property callback the click callback on [itemView].
     * @property deleteCallback the callback for deleting the item.
     * @param itemView the view of item.
     */
    class LogViewHolder(itemView: View,
        private val callback: (Int) -> Unit,
        private val deleteCallback: (Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        /** The delete button.  */
        private val deleteButton: AppCompatImageButton =
            itemView.findViewById(R.id.image_view)

        /** The text view that shows the username.  */
        val usernameView: MaterialTextView = itemView.findViewById(R.id.text_view_username)

        /** The text view that shows the IP.  */
        val ipView: MaterialTextView = itemView.findViewById(R.id.text_view_ip)

        /** The text view that shows the time the log was created.  */
        val timeView: MaterialTextView = itemView.findViewById(R.id.text_view_time)

        /** The text view that shows the result.  */
        val resultView: MaterialTextView = itemView.findViewById(R.id.text_view_result)

        /** The image for incoming/outgoing information.  */
        val directionIcon: AppCompatImageView = itemView.findViewById(R.id.image_view_in_out)

        /** The text view that shows the command type name.  */
        val commandView: MaterialTextView = itemView.findViewById(R.id.text_view_command)

        /** The text view that shows the command args.  */
        val commandValueView: MaterialTextView = itemView.findViewById(R.id.text_view_command_value)

        /** When this initializer is called, you can assume the [itemView] is already inflated.  */
        init {
            // Set listeners and other related values to the itemView or some of its children
            val typedValue = TypedValue()
            // Resolving with resolveRefs true makes resourceId point at the theme's drawable,
            // which gives rows the standard pressed and selected feedback.
            itemView.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                typedValue,
                true
            )
            itemView.setBackgroundResource(typedValue.resourceId)
            // Listeners are set once per holder, not on every bind, and the position is looked up
            // when the click happens.
            itemView.setOnClickListener(this::onItemClick)
            deleteButton.setOnClickListener(this::onDeleteClick)
        }

        /**
         * Function to be invoked when one of the item is clicked.
         *
         * @param view the view being clicked.
         */
        private fun onItemClick(view: View) {
            callback(this.bindingAdapterPosition)
        }

        /**
         * On delete item is clicked.
         */
        private fun onDeleteClick(view: View) {
            deleteCallback(this.bindingAdapterPosition)
        }
    }

    /**
     * The [DiffUtil.ItemCallback] for [LogEvent] for [differ].
     */
    private class LogDiffCallback : DiffUtil.ItemCallback<LogEvent>() {

        /**
         * Function to check if the two [LogEvent]s have the same content.
         *
         * @param oldSftpLog the old one
         * @param newSftpLog the new one
         * @return *true* if contents are same; *false* otherwise.
         */
        override fun areContentsTheSame(oldSftpLog: LogEvent, newSftpLog: LogEvent): Boolean =
            areItemsTheSame(oldSftpLog, newSftpLog)

        /**
         * Function to check if the two [LogEvent]s are the same.
         *
         * @param oldSftpLog the old one
         * @param newSftpLog the new one
         * @return *true* if two are same (i.e., same ID); *false* otherwise.
         */
        override fun areItemsTheSame(oldSftpLog: LogEvent, newSftpLog: LogEvent): Boolean =
            oldSftpLog.id == newSftpLog.id
    }
}
