/*
 * Lets the user pick a storage root and walk down its folder tree, listing only directories. A
 * main list shows the current folder's subfolders, and a horizontal nav list shows the path to
 * that folder. Clicks in either list end in loadDirectory, the one place that fills both lists and
 * sets currentFolder. Each folder's children are fetched once, through DocumentsContract for tree
 * roots or java.io.File otherwise, and cached in folder.children until a swipe refresh clears
 * them. Back presses walk currentFolder up through parent and then to the roots list, which is
 * shown while currentFolder is null.
 */
package net.garnovan.android.sshserver.fragments

import adapters.BrowserAdapter
import adapters.BrowserNavAdapter
import android.app.usage.StorageStatsManager
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.binding.BrowserFragmentBinding
import app.dialog.ActionDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import net.garnovan.android.sshserver.tv.R
import storage.BrowserItem
import storage.RootObject
import util.AndroidVersion
import viewmodels.BrowserViewModel

class BrowserFragment : BaseFragment() {

    private var binding: BrowserFragmentBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because binding is null then.
     */
    private val requireBinding get() = binding!!
    /**
     * Scoped to the activity's ViewModelStore, so the roots list is shared with the activity and
     * outlives this fragment's view.
     */
    private val viewModel: BrowserViewModel by createViewModelLazy(BrowserViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelCreationExtras },
        { requireActivity().defaultViewModelProviderFactory }
    )
    private var job: CoroutineScope? = null
    private var storageManager: StorageManager? = null
    /**
     * Only set on Android O and later, so loadRoots receives null on older versions.
     */
    private var storageStatsManager: Any? = null
    /**
     * Null means the list of roots is on screen; otherwise this is the folder whose children are
     * listed.
     */
    private var currentFolder: BrowserItem? = null

    private lateinit var contentResolver: ContentResolver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BrowserFragmentBinding.inflate(inflater, container, false)
        storageManager = ContextCompat.getSystemService(requireContext(), StorageManager::class.java)
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O))
            storageStatsManager = ContextCompat.getSystemService(requireContext(), StorageStatsManager::class.java)
        contentResolver = requireContext().contentResolver
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        job?.cancel()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initComponents()
    }

    private fun initComponents() {
        requireBinding.swipeRefresh.setOnRefreshListener { onRefresh() }

        val recyclerView = requireBinding.recyclerView
        // Overriding the default params makes rows that lack their own params fill the list's
        // width.
        recyclerView.layoutManager = object : LinearLayoutManager(requireContext()) {
            override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, (recyclerView.layoutManager as LinearLayoutManager).orientation))

        val recyclerViewNav = requireBinding.recyclerViewNav
        // Nav crumbs wrap their content in both directions and scroll horizontally.
        recyclerViewNav.layoutManager = object : LinearLayoutManager(requireContext(), HORIZONTAL, false) {
            override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // A null item from the nav list stands for the roots crumb; any other crumb goes through
        // the same checks as a click in the main list.
        recyclerViewNav.adapter =
            BrowserNavAdapter(requireContext(), viewModel.getRoots()) { _, _, item, _ ->
                if (item == null) loadDirectory(null) else onItemClicked(item)
            }

        recyclerView.adapter =
            BrowserAdapter(requireContext()) { action, _, item, _ ->
                when (action) {
                    BrowserAdapter.Action.ITEM_CLICKED -> onItemClicked(item)
                    else -> Unit
                }
            }

        loadDirectory(null)
    }

    /**
     * Decides whether a click opens a folder. The exact-class check means only plain RootObject
     * instances take the root path. A root with a persisted URI opens directly when it is a tree;
     * otherwise ActionDialog is shown and loads the root only from its callback. A root without a
     * URI needs a file, or an error dialog is shown. Any other item opens only when isDirectory is
     * true.
     */
    private fun onItemClicked(item: BrowserItem) {
        var load = false
        if (item.javaClass == RootObject::class.java) {
            val root = item as RootObject
            if (root.persistedUri != null) {
                if (root.isTree) {
                    load = true
                } else {
                    ActionDialog.create(root) { loadDirectory(root) }.show(childFragmentManager, ActionDialog::class.java.name)
                }
            } else {
                when (root.file) {
                    null -> showOkDialogRes(R.string.error, R.string.msg_error_invalid_volume, null)
                    else -> {
                        load = true
                    }
                }
            }
        } else if (item.isDirectory) load = true
        if (load) loadDirectory(item)
    }

    /**
     * At the roots level the ViewModel rebuilds the roots. Inside a folder, its cached children
     * are cleared so that loadDirectory lists it again.
     */
    private fun onRefresh() {
        if (currentFolder == null) {
            viewModel.loadRoots(storageManager, storageStatsManager)
            loadDirectory(null)
        } else {
            currentFolder!!.children.clear()
            loadDirectory(currentFolder)
        }
    }

    /**
     * Returns true when the back press is handled here: a root goes back to the roots list, and a
     * folder goes to its parent. At the roots level, or for a folder with no parent, false lets
     * the caller handle it.
     */
    override fun allowsBackNavigation(): Boolean {
        currentFolder?.run {
            if (this is RootObject) {
                loadDirectory(null)
                return true
            } else {
                parent?.let {
                    loadDirectory(it)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Shows the spinner first; updateList hides it again at the end of both the roots path and the
     * folder path.
     */
    private fun loadDirectory(folder: BrowserItem?) {
        // Start loading
        requireBinding.swipeRefresh.isRefreshing = true
        // If no volume selected, load list of volumes
        if (folder == null) {
            currentFolder = null
            updateList(viewModel.getRoots(), false)
            updateNavigation(folder)
            return
        }
        // Subdirectories
        if (folder.children.isEmpty()) {

            if (folder.isTree && AndroidVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {

                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder.treeUri, folder.documentId)

                val columns = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                )

                val constrains = arrayOf(
                    DocumentsContract.Document.MIME_TYPE_DIR
                )

                var c: Cursor? = null
                try {
                    // The MIME type column is passed as the selection with MIME_TYPE_DIR as its
                    // argument, but rows are still filtered by type in the loop below.
                    c = contentResolver.query(childrenUri, columns, DocumentsContract.Document.COLUMN_MIME_TYPE, constrains, null)
                    c?.run {
                        val idx = getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                        val nameIdx = getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                        val mimeIdx = getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)

                        while (c.moveToNext()) {
                            if (c.getString(mimeIdx) == DocumentsContract.Document.MIME_TYPE_DIR) {
                                val documentId = c.getString(idx)
                                val docUri = DocumentsContract.buildDocumentUriUsingTree(folder.treeUri, documentId)
                                val name = c.getString(nameIdx)
                                val item = BrowserItem().apply {
                                    this.documentId = documentId
                                    parent = folder
                                    uri = docUri
                                    // A null display name throws here; the catch then clears every
                                    // child already added, leaving the folder empty.
                                    this.name = name!!
                                }
                                folder.children.add(item)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure drops partial results, so the cache stays empty and the next
                    // visit retries the query.
                    folder.children.clear()
                } finally {
                    c?.close()
                }
                // Sorted after the cursor loop; items that tie on the directory flag fall back to
                // names compared without case.
                folder.children.sortWith { o1, o2 ->
                    compareItems(!o1.isDirectory, o1.name, !o2.isDirectory, o2.name)
                }
            } else {

                // listFiles returns null when the folder can't be read, so nothing is added then.
                // The filter keeps only directories, so every entry ties on the directory flag and
                // is ordered by name; for example "b", "A" becomes "A", "b".
                folder.file?.listFiles { f -> f.isDirectory }?.sortedWith { o1, o2 ->
                    compareItems(o1.isDirectory, o1.name, o2.isDirectory, o2.name)
                }?.forEach { f ->
                    val item = BrowserItem().apply {
                        parent = folder
                        file = f
                        uri = Uri.fromFile(f)
                        name = f.name
                    }
                    folder.children.add(item)
                }
            }
        }
        // Set even when the listing is empty, so that back navigation and refresh still work from
        // this folder.
        currentFolder = folder
        updateList(folder.children)
        updateNavigation(folder)
    }

    private fun updateList(list: List<BrowserItem>, smooth: Boolean = true) {
        requireBinding.recyclerView.run {
            (adapter as BrowserAdapter).setItems(list)
        }
        requireBinding.swipeRefresh.isRefreshing = false
    }

    /**
     * Puts directories before other entries, then non-null names before null ones, then compares
     * names ignoring case. For example, (true, "b", false, "a") gives -1 because the directory
     * wins before names are compared, while (false, "B", false, "a") gives 1 because "a" sorts
     * first.
     */
    private fun compareItems(aIsDirectory: Boolean, aName: String?, bIsDirectory: Boolean, bName: String?): Int {
        return if (aIsDirectory && !bIsDirectory)
            -1
        else if (!aIsDirectory && bIsDirectory)
            1
        else if (aName != null && bName == null)
            -1
        else if (aName == null && bName != null)
            1
        else if (aName != null && bName != null)
            aName.compareTo(bName, true)
        else
            0
    }

    private fun updateNavigation(folder: BrowserItem?) {
        requireBinding.recyclerViewNav.apply {
            (adapter as BrowserNavAdapter).setCurrent(folder)
            // Posted so that the scroll runs after the adapter change, keeping the last crumb, the
            // current folder, in view.
            post { smoothScrollToPosition(adapter!!.itemCount - 1) }
        }
    }
}
