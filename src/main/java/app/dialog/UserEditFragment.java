/*
 * Shows a full-screen dialog for creating or editing a server user profile: name, password,
 * notification email, hidden-file and password-auth switches, a list of storage roots (access
 * paths) and a list of SSH public keys. newInstance picks the profile and onCreateView fills and
 * wires the views. Access-path edits go straight into the profile's root list, while keys are
 * collected in a separate working list of key files copied into app storage. Paths come from the
 * system tree picker via onActivityResult, the in-app folder picker or the app's external files
 * dirs. Keys come from the content picker or the in-app file picker and are parsed and copied by
 * addPublicKeys. saveUser validates, copies the form into the profile, reconciles key files and
 * writes the database, and onDestroyView deletes copied key files that were never saved.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import app.filepicker.BaseDialogFragment;
import app.filepicker.FilePickerDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import model.PickType;
import model.SelectionMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listener.OnUserSavedListener;

import app.sshserver.UserDatabase;
import app.sshauth.PublicKeyFileAuthenticator;

import storage.ConnectionProfile;
import storage.KeyEntry;
import storage.StorageItem;

import util.StorageUtils;
import util.IoUtils;
import ui.DialogBuilder;

import util.AndroidVersion;
import util.DeviceUtils;
import util.PreferenceHelper;

import net.garnovan.android.sshserver.tv.R;

/**
 * Fields are filled in two stages: newInstance sets user, creating and callback, and onCreateView
 * binds the view fields only when user is non-null.
 */
public class UserEditFragment extends BaseDialogFragment {

    /**
     * Each access path stores its tree URI in preferences under this prefix plus the current time
     * in milliseconds, and the resulting key is kept in the StorageItem.
     */
    private static final String USER_ACCESS_URI_PREFIX = "Pref.UserAccessUri_";

    /**
     * Used by applyAlias to reject aliases containing backslash, slash, colon, asterisk, question
     * mark, double quote, angle brackets or a pipe.
     */
    private final Pattern aliasPattern = Pattern.compile("^*[^\\\\/:*?\"<>|]*$");

    /**
     * Keys shown in the dialog. The key path of each entry is the absolute path of the copied key
     * file, which is what the cleanup code compares and deletes.
     */
    private final List<KeyEntry> publicKeys = new ArrayList<>();

    /**
     * The profile being edited; null when the lookup in newInstance found no user, in which case
     * onCreateView shows only an error dialog.
     */
    private ConnectionProfile user;
    private OnUserSavedListener callback;
    /**
     * Registered in onCreateView and launched by onAddPublicKeysClick; its result goes to
     * onPublicKeyFilesPicked.
     */
    private ActivityResultLauncher<String> documentPicker;

    /**
     * True when newInstance received null; it decides insert versus update, whether the username
     * is editable and whether username uniqueness is checked.
     */
    private boolean creating;
    private EditText fullNameInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private MaterialCheckBox notificationCheckBox;
    private EditText emailInput;
    private SwitchMaterial hiddenFilesSwitch;
    private SwitchMaterial disablePasswordAuthSwitch;
    private ViewGroup accessPathsHeader;
    private ViewGroup accessPathsWrapper;
    private ViewGroup publicKeysWrapper;
    private MaterialTextView warningView;

    /**
     * Matches by path string only, so it catches an existing root with the same path even when
     * contains() on the root list did not report it as equal.
     */
    private boolean containsPath(List<StorageItem> items, String path) {
        for (StorageItem item : items) {
            if (item.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against every other item by reference, so the item being renamed never counts as
     * its own duplicate; items without an alias are skipped, and a null alias on storageItem never
     * matches.
     */
    private boolean hasDuplicateAlias(List<StorageItem> items, StorageItem storageItem) {
        for (StorageItem item : items) {
            if (item != storageItem) {
                if (item.getVolume() != null) {
                    if (item.getVolume().equals(storageItem.getVolume())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The current alias is captured before the dialog opens so applyAlias can restore it if the
     * new name turns out to be a duplicate.
     */
    private void showAliasDialog(List<StorageItem> items, StorageItem storageItem) {
        String alias = storageItem.getVolume();
        EditText input = new EditText(activity);
        input.setText(alias);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.msg_alias_for, storageItem.getPath()))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (di, i) -> applyAlias(input, storageItem, items, alias, di, i))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Appends -1, -2 and so on until no other root has the same alias. Example: a new root named
     * Music when Music and Music-1 already exist tries Music-1 (taken), then Music-2, which is
     * kept. If the item has no alias, its path's last name component is the base.
     */
    private void ensureUniqueAlias(List<StorageItem> items, StorageItem storageItem) {
        String base = storageItem.getVolume();
        if (base == null) {
            base = new File(storageItem.getPath()).getName();
            storageItem.setVolume(base);
        }
        int counter = 1;
        while (hasDuplicateAlias(items, storageItem)) {
            storageItem.setVolume(base + "-" + counter);
            counter++;
        }
    }

    /**
     * Reopens the alias dialog after an error; the dialog arguments are unused.
     */
    private void retryAliasDialog(List items, StorageItem storageItem, DialogInterface di, int i) {
        showAliasDialog(items, storageItem);
    }

    /**
     * An empty or disallowed alias is rejected without touching the item. A valid alias is applied
     * first so hasDuplicateAlias can compare it, then rolled back to the captured alias if another
     * root already uses it. Only a successful rename redraws the list. Any error shows an alert
     * whose OK button reopens the alias dialog, so the user can retry.
     */
    private void applyAlias(EditText input, StorageItem storageItem, List items, String alias, DialogInterface di, int i) {
        String newAlias = input.getText().toString().trim();
        Matcher matcher = aliasPattern.matcher(newAlias);
        int errorId = -1;
        if (TextUtils.isEmpty(newAlias) || !matcher.matches()) {
            errorId = R.string.msg_err_invalid_alias;
        } else {
            storageItem.setVolume(newAlias);
            if (hasDuplicateAlias(items, storageItem)) {
                storageItem.setVolume(alias);
                errorId = R.string.msg_err_alias_has_duplicated_name;
            } else {
                refreshAccessPaths();
            }
        }
        if (errorId != -1) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(errorId)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> retryAliasDialog(items, storageItem, dialog, which))
                    .show();
        }
    }

    /**
     * dismissAllowingStateLoss is used so that closing does not throw when the host's state has
     * already been saved.
     */
    private void closeDialog(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * OK handler of the missing-user error dialog in onCreateView; it closes the editor.
     */
    private void dismissUserError(DialogInterface di, int i) {
        fragment.dismiss();
    }

    /**
     * Shared by both TV help buttons wired in onCreateView.
     */
    private void showAddPathHelp(@SuppressWarnings("unused") View view) {
        createAlertDialog(R.string.app_name, R.string.msg_add_access_path_help_android_tv,
                        (di, i) -> dismissHelpAlert(di, i))
                .setIcon(R.drawable.ic_mouse_black_24dp);
    }

    private void showPublicKeyHelp(@SuppressWarnings("unused") View view) {
        createAlertDialog(R.string.app_name, R.string.public_key_ssh_copy_id_help, null);
    }

    /**
     * Menu handler; only the done action saves, and true is returned for every item so the click
     * is always consumed.
     */
    private boolean saveUser(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // When validation fails, validateInput has already set the warning text and focus;
            // this branch only makes the warning visible.
            if (validateInput()) {
                user.setName(fullNameInput.getText().toString());
                user.setPassword(passwordInput.getText().toString());
                user.setNotificationEnabled(notificationCheckBox.isChecked());
                user.setEmail(emailInput.getText().toString().trim());
                user.setCanShowHiddenFiles(hiddenFilesSwitch.isChecked());
                user.setPasswordAuthDisabled(disablePasswordAuthSwitch.isChecked());
                // The username and active flag are set only for new users; existing usernames are
                // shown disabled and never written back.
                if (creating) {
                    user.setUsername(usernameInput.getText().toString());
                    user.setActive(true);
                }
                // remove ssh key files
                for (KeyEntry keyEntry : user.getKeys()) {
                    // A saved key whose file path is no longer in the working list was removed in
                    // this dialog, so its file is deleted now; files of removed unsaved keys were
                    // already deleted by onRemovePublicKey.
                    boolean found = false;
                    for (KeyEntry key : publicKeys) {
                        if (keyEntry.getKeyPath().equals(key.getKeyPath())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        new File(keyEntry.getKeyPath()).delete();
                    }
                }
                // The profile's key list is replaced by the working list; each key gets the user's
                // id.
                user.getKeys().clear();
                for (KeyEntry key : publicKeys) {
                    // Keys added in this dialog have no owner yet, so every key is stamped with
                    // the profile id before the database write.
                    key.setUserId(user.getId());
                    user.getKeys().add(key);
                }
                if (creating) {
                    UserDatabase.getInstance().insertUser(user);
                } else {
                    UserDatabase.getInstance().updateUser(user);
                }
                if (callback != null) {
                    callback.onUserSaved(user);
                }
                // The listener is told before the dialog closes; onDestroyView then finds every
                // working key in the profile's list and deletes no files.
                fragment.dismiss();
            } else {
                warningView.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * Checkbox listener that shows the given view while checked and removes it from layout while
     * unchecked.
     */
    private static void setViewVisibility(View view, @SuppressWarnings("unused") CompoundButton button, boolean isChecked) {
        view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * On Lollipop and later, unless all-files access was detected in onCreateView, the system tree
     * picker is started with request code 100, which onActivityResult checks. A missing intent
     * shows a toast, and in that case and on older versions the in-app folder picker is used
     * instead.
     */
    private void onAddAccessPathClick(boolean legacy, Intent intent, @SuppressWarnings("unused") View v) {
        boolean pickerStarted = false;
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP) && !legacy) {
            if (intent != null) {
                startActivityForResult(intent, 100);
                pickerStarted = true;
            } else {
                showToast(R.string.msg_saf_not_supported, Toast.LENGTH_LONG);
            }
        }

        if (!pickerStarted) {
            openFolderPicker();
        }
    }

    private static void dismissAlert(DialogInterface di, int i) {
        di.dismiss();
    }

    /**
     * Adds the app's own external files directories as roots, which need no extra storage
     * permission. Before KitKat only the primary directory is available.
     */
    private void onAddAppDirClick(View containerView, @SuppressWarnings("unused") View v) {
        List<String> errors = new ArrayList<>();
        Context context = containerView.getContext();
        // getExternalFilesDirs may return null entries for volumes that are not mounted, so they
        // are filtered out below.
        File[] externalFileDirs = AndroidVersion.isAtLeast(Build.VERSION_CODES.KITKAT)
                ? context.getExternalFilesDirs(null)
                : new File[]{context.getExternalFilesDir(null)};
        List<File> externalDirs = new ArrayList<>();
        if (externalFileDirs != null) {
            for (File externalDir : externalFileDirs) {
                if (externalDir != null) {
                    externalDirs.add(externalDir);
                }
            }
        }

        // With no usable directory the user gets an explanation and no roots are added.
        if (externalDirs.isEmpty()) {
            createAlertDialog(R.string.app_name,
                    R.string.msg_add_access_path_app_dirs_not_available,
                    (di, i) -> dismissAlert(di, i));
        } else {
            for (File externalDir : externalDirs) {
                String uriKey = USER_ACCESS_URI_PREFIX + System.currentTimeMillis();
                String path = externalDir.getPath();
                String volume = externalDir.getName();
                // New roots start writable for regular users and read-only for SSH profiles.
                StorageItem storageItem = new StorageItem(path, volume, uriKey, !user.isSsh());
                // A root already equal to an existing one is skipped silently; one that differs
                // but has the same path is reported as an error.
                if (!user.getRoots().contains(storageItem)) {
                    if (containsPath(user.getRoots(), path)) {
                        errors.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
                    } else {
                        ensureUniqueAlias(user.getRoots(), storageItem);
                        // Plain file-path roots store a null URI under their key, unlike
                        // tree-picker roots, which store the granted tree URI.
                        PreferenceHelper.putUri(getContext(), uriKey, null);
                        user.getRoots().add(storageItem);
                    }
                }
            }
            // Redraw and report once after the loop so several directories produce one list
            // refresh and one combined error alert.
            refreshAccessPaths();
            showErrors(errors);
        }
    }

    /**
     * Result of the content picker; the URIs go to the same loader as files from the in-app
     * picker.
     */
    private void onPublicKeyFilesPicked(List<Uri> files) {
        addPublicKeys(files.toArray());
    }

    /**
     * Same decision as onAddAccessPathClick, but the document path launches a content picker for
     * any MIME type; the tree intent only decides which picker is used and is not passed on.
     */
    private void onAddPublicKeysClick(boolean legacy, Intent intent, @SuppressWarnings("unused") View v) {
        boolean pickerStarted = false;
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP) && !legacy) {
            if (intent != null) {
                documentPicker.launch("*/*");
                pickerStarted = true;
            } else {
                showToast(R.string.msg_saf_not_supported, Toast.LENGTH_LONG);
            }
        }
        if (!pickerStarted) {
            openFilePicker();
        }
    }

    private static void dismissHelpAlert(DialogInterface di, int i) {
        di.dismiss();
    }

    /**
     * Result of the in-app folder picker; an empty selection changes nothing and shows no alert.
     */
    private void onFolderPicked(List<File> files) {
        logger.debug("File picked");
        if (files.size() > 0) {
            List<String> errors = new ArrayList<>();
            for (File file : files) {
                // Each folder becomes a root with a plain path and a null stored URI, using the
                // same duplicate rules as onAddAppDirClick.
                String uriKey = USER_ACCESS_URI_PREFIX + System.currentTimeMillis();
                String path = file.getPath();
                String volume = file.getName();
                StorageItem storageItem = new StorageItem(path, volume, uriKey, !user.isSsh());
                if (!user.getRoots().contains(storageItem)) {
                    if (containsPath(user.getRoots(), path)) {
                        errors.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
                    } else {
                        ensureUniqueAlias(user.getRoots(), storageItem);
                        PreferenceHelper.putUri(getContext(), uriKey, null);
                        user.getRoots().add(storageItem);
                    }
                }
            }
            refreshAccessPaths();
            showErrors(errors);
        }
    }

    /**
     * Result of the in-app file picker; the File objects go to addPublicKeys, which opens them as
     * file streams.
     */
    private void onFilesPicked(List<File> files) {
        logger.debug("Files picked");
        addPublicKeys(files.toArray());
    }

    /**
     * Orders roots by alias for display; when either alias is null the pair compares as equal.
     */
    private static int compareAliases(StorageItem storageItem1, StorageItem storageItem2) {
        if (storageItem1.getVolume() == null || storageItem2.getVolume() == null) {
            return 0;
        }
        return storageItem1.getVolume().compareTo(storageItem2.getVolume());
    }

    /**
     * Aliases are edited against the profile's full root list, so duplicates are checked across
     * all roots.
     */
    private void onAliasClick(StorageItem storageItem, @SuppressWarnings("unused") View v) {
        showAliasDialog(user.getRoots(), storageItem);
    }

    /**
     * The row's tag, set in refreshAccessPaths, identifies which root to remove. The row is
     * removed directly instead of redrawing the whole list.
     */
    private void onRemoveAccessPath(View container, @SuppressWarnings("unused") View v) {
        StorageItem storageItem = (StorageItem) container.getTag();
        if (storageItem != null) {
            user.getRoots().remove(storageItem);
            accessPathsWrapper.removeView(container);
            // With a single root left, refreshAccessPaths would show no alias, so the remaining
            // row's alias label is blanked to match.
            if (user.getRoots().size() == 1) {
                View firstView = accessPathsWrapper.getChildAt(0);
                if (firstView != null) {
                    MaterialTextView aliasTextView = firstView.findViewById(R.id.item_access_path_alias_value);
                    if (aliasTextView != null) {
                        aliasTextView.setText(getString(R.string.format_alias, ""));
                    }
                }
            }
        }
    }

    /**
     * Writes the checkbox state straight into the root, so it is kept once the profile is saved.
     */
    private static void updateWritable(StorageItem storageItem, @SuppressWarnings("unused") CompoundButton button, boolean isChecked) {
        storageItem.setWritable(isChecked);
    }

    /**
     * Deletes the copied file at once only if the key was added in this dialog; a key already
     * saved in the profile keeps its file until saveUser, so cancelling the dialog leaves it
     * intact.
     */
    private void onRemovePublicKey(KeyEntry key, File destFile, View wrapperView, @SuppressWarnings("unused") View v) {
        try {
            boolean found = false;
            for (KeyEntry keyEntry : user.getKeys()) {
                if (keyEntry.getKeyPath().equals(key.getKeyPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                destFile.delete();
            }
            publicKeys.remove(key);
            publicKeysWrapper.removeView(wrapperView);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Passing null creates a new user. Otherwise the profile is looked up again by its username;
     * if the lookup finds nothing, user stays null and the dialog shows an error.
     */
    public static UserEditFragment newInstance(OnUserSavedListener callback, ConnectionProfile user) {
        UserEditFragment fragment = new UserEditFragment();
        // The dialog is created without a title; the layout's toolbar shows the title instead.
        fragment.setStyle(STYLE_NO_TITLE, fragment.getTheme());
        fragment.creating = user == null;
        if (fragment.creating) {
            fragment.user = new ConnectionProfile();
        } else {
            // The profile is reloaded from the database by username, so edits go to the stored
            // copy rather than the caller's object.
            fragment.user = UserDatabase.getInstance().findUser(user.getUsername());
        }
        fragment.callback = callback;
        return fragment;
    }

    /**
     * Multi-select directory picker; its result goes to onFolderPicked.
     */
    private void openFolderPicker() {
        FilePickerDialog filePickerDialog = FilePickerDialog.newInstance(
                getString(R.string.select_folder),
                SelectionMode.MULTIPLE,
                PickType.DIR,
                this::onFolderPicked,
                true);
        filePickerDialog.setTintColor(R.color.color_primary);
        filePickerDialog.show(childFragmentManager, FilePickerDialog.class.getName());
    }

    /**
     * Multi-select file picker for key files; its result goes to onFilesPicked.
     */
    private void openFilePicker() {
        FilePickerDialog filePickerDialog = FilePickerDialog.newInstance(
                getString(R.string.select_files),
                SelectionMode.MULTIPLE,
                PickType.FILE,
                this::onFilesPicked,
                true);
        filePickerDialog.setTintColor(R.color.color_primary);
        filePickerDialog.show(childFragmentManager, FilePickerDialog.class.getName());
    }

    /**
     * Accepts a mix of Uri and File entries, reads each into a fixed buffer and hands the text to
     * the key-line parser. Each supported key is copied to app storage under
     * username_timestamp_fileindex.key and added to the working list. For example, the third file
     * picked by bob becomes bob_<timestamp>_2.key. The username is read from the field at call
     * time. Errors are collected without repeats and shown together after the list is redrawn.
     */
    private void addPublicKeys(Object[] files) {
        ContentResolver contentResolver = requireContext().getContentResolver();
        final String timestamp = StorageUtils.currentTimestamp();
        final File appDir = requireContext().getFilesDir();
        List<String> errors = new ArrayList<>();
        String username = usernameInput.getText().toString().trim();
        for (int index = 0; index < files.length; index++) {
            InputStream in = null;
            try {
                Object file = files[index];
                // Uri entries come from the content picker and File entries from the in-app file
                // picker; anything else fails the cast and is reported as a parse error.
                if (file instanceof Uri) {
                    in = contentResolver.openInputStream((Uri) file);
                } else {
                    in = new FileInputStream((File) file);
                }
                byte[] buffer = new byte[8092];
                IoUtils.read(in, buffer);
                // A copy of the loop index is needed because the anonymous handler can only
                // capture effectively final locals.
                final int fileIndex = index;
                PublicKeyFileAuthenticator.parseKeyLine(new String(buffer), new PublicKeyFileAuthenticator.KeyLineHandler() {
                    @Override
                    public void onKeyData(boolean isSupportedKeyType, String keyType, byte[] keyData, String comment) {
                        // Only supported key types are stored; each unsupported type is reported
                        // once by name.
                        if (isSupportedKeyType) {
                            ByteArrayInputStream bytesInput = null;
                            try {
                                bytesInput = new ByteArrayInputStream(keyData);
                                File destFile = new File(appDir, username + "_" + timestamp + "_" + fileIndex + ".key");
                                IoUtils.copy(bytesInput, destFile);
                                // The absolute path is stored because saveUser, onRemovePublicKey
                                // and onDestroyView identify and delete key files by this path.
                                publicKeys.add(new KeyEntry(keyType, destFile.getAbsolutePath(), comment));
                            } finally {
                                IoUtils.closeQuietly(bytesInput);
                            }
                        } else {
                            String msg = getString(R.string.msg_error_public_key_not_supported_yet, keyType);
                            if (!errors.contains(msg)) {
                                errors.add(msg);
                            }
                        }
                    }

                    @Override
                    public void onSkip() {
                    }
                });
            } catch (Exception e) {
                String msg = getString(R.string.msg_error_public_key_not_parsed);
                if (!errors.contains(msg)) {
                    errors.add(msg);
                }
            } finally {
                // The stream is closed whether or not parsing succeeded.
                IoUtils.closeQuietly(in);
            }
        }
        refreshPublicKeys();
        if (!errors.isEmpty()) {
            createAlertDialog(R.string.app_name, String.join("\n", errors), null);
        }
    }

    /**
     * Joins all messages with the line-separator string resource, without a trailing separator,
     * into one error alert; an empty list shows nothing.
     */
    private void showErrors(List<String> errors) {
        if (!errors.isEmpty()) {
            StringBuilder message = new StringBuilder();
            String separator = "";
            String eol = getString(R.string.line_separator);
            for (String error : errors) {
                message.append(separator).append(error);
                separator = eol;
            }
            createAlertDialog(R.string.error, message.toString(), null);
        }
    }

    /**
     * Sorts the profile's roots in place by alias, then rebuilds every row from scratch. The
     * header is hidden when there are no roots.
     */
    private void refreshAccessPaths() {
        Collections.sort(user.getRoots(), UserEditFragment::compareAliases);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        accessPathsHeader.setVisibility(user.getRoots().isEmpty() ? View.GONE : View.VISIBLE);
        accessPathsWrapper.removeAllViews();
        for (StorageItem storageItem : user.getRoots()) {
            View rowView = inflater.inflate(R.layout.item_access_path, accessPathsWrapper, false);
            View aliasContainer = rowView.findViewById(R.id.item_access_path_alias);
            View aliasEditView = rowView.findViewById(R.id.item_access_path_alias_edit);
            TextView aliasTextView = rowView.findViewById(R.id.item_access_path_alias_value);
            ((TextView) rowView.findViewById(R.id.item_access_path_path)).setText(storageItem.getPath());
            String alias = "";
            // Aliases only matter when there is more than one root, so a single root shows an
            // empty alias with the edit control hidden and no click handler. With several roots, a
            // missing alias falls back to the path's last name component for display only.
            if (user.getRoots().size() > 1) {
                alias = storageItem.getVolume();
                if (TextUtils.isEmpty(alias)) {
                    alias = new File(storageItem.getPath()).getName();
                }
                View.OnClickListener listener = v -> onAliasClick(storageItem, v);
                aliasContainer.setOnClickListener(listener);
                aliasEditView.setOnClickListener(listener);
            } else {
                aliasContainer.setBackgroundColor(Color.TRANSPARENT);
                aliasEditView.setVisibility(View.GONE);
            }
            aliasTextView.setText(getString(R.string.format_alias, alias));
            rowView.findViewById(R.id.item_access_path_delete)
                    .setOnClickListener(v -> onRemoveAccessPath(rowView, v));
            MaterialCheckBox writableCheckbox = rowView.findViewById(R.id.item_access_path_writable);
            writableCheckbox.setChecked(storageItem.isWritable());
            writableCheckbox.setOnCheckedChangeListener((v, isChecked) -> updateWritable(storageItem, v, isChecked));
            // onRemoveAccessPath reads this tag to find which root a row belongs to.
            rowView.setTag(storageItem);
            accessPathsWrapper.addView(rowView);
        }
    }

    /**
     * Rebuilds the key rows from the working list; each delete button captures its key, its file
     * and its row for onRemovePublicKey.
     */
    private void refreshPublicKeys() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        publicKeysWrapper.removeAllViews();
        for (KeyEntry key : publicKeys) {
            File destFile = new File(key.getKeyPath());
            View rowView = inflater.inflate(R.layout.item_user_public_key, publicKeysWrapper, false);
            ((TextView) rowView.findViewById(R.id.item_user_public_key_type)).setText(key.getLabel());
            ((TextView) rowView.findViewById(R.id.item_user_public_key_comment)).setText(key.getComment());
            rowView.findViewById(R.id.item_user_public_key_delete)
                    .setOnClickListener(v -> onRemovePublicKey(key, destFile, rowView, v));
            publicKeysWrapper.addView(rowView);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which sets the warning text and
     * focuses the field; saveUser then shows the warning. SSH profiles skip every check and always
     * pass.
     */
    private boolean validateInput() {
        if (!user.isSsh()) {
            if (fullNameInput.getText().toString().trim().isEmpty()) {
                warningView.setText(R.string.useredit_warn_name_empty);
                fullNameInput.requestFocus();
                return false;
            }

            String username = usernameInput.getText().toString().trim();
            if (username.isEmpty()) {
                warningView.setText(R.string.useredit_warn_username_empty);
                usernameInput.requestFocus();
                return false;
            }

            // Usernames may contain only ASCII letters, digits, underscore, hyphen, at-sign and
            // dot; for example alice.b@home passes and alice b fails.
            if (!username.matches("^[a-zA-Z\\d_\\-@.]+$")) {
                warningView.setText(R.string.useredit_warn_username_incorrect);
                usernameInput.requestFocus();
                return false;
            }

            // Uniqueness is checked only for new users, since an existing username cannot be
            // changed here.
            if (creating && UserDatabase.getInstance().userExists(username)) {
                warningView.setText(R.string.useredit_warn_username_existed);
                usernameInput.requestFocus();
                return false;
            }

            String password = passwordInput.getText().toString();
            if (password.isEmpty()) {
                warningView.setText(R.string.useredit_warn_password_empty);
                passwordInput.requestFocus();
                return false;
            }

            // Passwords must be non-empty and contain no space; other whitespace is not checked
            // here.
            if (password.contains(" ")) {
                warningView.setText(R.string.useredit_warn_password_incorrect);
                passwordInput.requestFocus();
                return false;
            }

            // An email address is required only when notifications are enabled.
            if (notificationCheckBox.isChecked()) {
                String email = emailInput.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    warningView.setText(R.string.useredit_warn_email_incorrect);
                    emailInput.requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a profile nothing can be updated, so the dialog closes.
        if (user == null) {
            if (fragment != null) {
                fragment.dismiss();
            }
            return;
        }
        // Handles only the tree-picker request started by onAddAccessPathClick; cancelled or
        // unrelated results are ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            // The tree URI has to resolve to a file path; if it does not, or the URI is missing, a
            // pick error is shown and nothing is added.
            final String path = IoUtils.getPath(getContext(), treeUri);
            if (path != null && treeUri != null) {
                logger.debug("result: " + path + ", " + treeUri.getPath());
                List<String> errors = new ArrayList<>();
                String uriKey = USER_ACCESS_URI_PREFIX + System.currentTimeMillis();
                StorageItem storageItem = new StorageItem(path, uriKey, !user.isSsh());
                // Unlike the other add paths, picking a root equal to an existing one is reported
                // as a duplicate instead of being skipped silently.
                if (!user.getRoots().contains(storageItem)) {
                    if (containsPath(user.getRoots(), path)) {
                        errors.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
                    } else {
                        // The item was built without an alias, so ensureUniqueAlias derives one
                        // from the path's last name component before making it unique.
                        ensureUniqueAlias(user.getRoots(), storageItem);
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        try {
                            // Persisting the grant keeps access to the tree after a restart;
                            // failures are ignored and the root is still added.
                            activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        } catch (Exception ignored) {
                        }
                        // Stores the tree URI under the root's key so the URI can be looked up
                        // later from the StorageItem.
                        PreferenceHelper.putUri(getContext(), uriKey, treeUri);
                        user.getRoots().add(storageItem);
                    }
                } else {
                    errors.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
                }
                refreshAccessPaths();
                showErrors(errors);
            } else {
                createAlertDialog(R.string.error, R.string.msg_pick_access_path_error, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar is set up in both cases, so the title shows even when only the error dialog
        // follows.
        View view = inflater.inflate(R.layout.fragment_dialog_user_editing, container, false);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_user_editing);
        toolbar.setNavigationOnClickListener(this::closeDialog);
        toolbar.setTitle(getString(creating ? R.string.useredit_title_create : R.string.useredit_title_edit));
        // When newInstance found no profile, only a non-cancelable error dialog is shown; the view
        // fields stay unbound, which is why the save listener is not attached.
        if (user == null) {
            new DialogBuilder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.msg_dialog_user_error)
                    .setPositiveButton(android.R.string.ok, this::dismissUserError)
                    .setCancelable(false)
                    .show();
        } else {
            toolbar.setOnMenuItemClickListener(this::saveUser);
            fullNameInput = view.findViewById(R.id.edit_text_user_editing_full_name);
            usernameInput = view.findViewById(R.id.edit_text_user_editing_username);
            passwordInput = view.findViewById(R.id.edit_text_user_editing_password);
            notificationCheckBox = view.findViewById(R.id.checkbox_user_editing_notification);
            emailInput = view.findViewById(R.id.edit_text_user_editing_email);
            hiddenFilesSwitch = view.findViewById(R.id.switch_user_editing_hidden_files);
            disablePasswordAuthSwitch = view.findViewById(R.id.switch_user_editing_disable_password_auth);
            accessPathsHeader = view.findViewById(R.id.group_user_editing_access_paths_header);
            accessPathsWrapper = view.findViewById(R.id.group_user_editing_access_paths_wrapper);
            publicKeysWrapper = view.findViewById(R.id.group_user_editing_public_keys_wrapper);
            warningView = view.findViewById(R.id.text_view_user_editing_warning);
            View emailWrapper = view.findViewById(R.id.text_input_layout_user_editing_email);

            // Existing users are loaded into the form; new users start with empty fields and the
            // layout's default states.
            if (!creating) {
                usernameInput.setEnabled(false);
                usernameInput.setText(user.getUsername());
                passwordInput.setText(user.getPassword());
                fullNameInput.setText(user.getName());
                notificationCheckBox.setChecked(user.isNotificationEnabled());
                // The email field follows the notification checkbox both on load and through the
                // listener set below.
                emailWrapper.setVisibility(user.isNotificationEnabled() ? View.VISIBLE : View.GONE);
                emailInput.setText(user.getEmail());
                hiddenFilesSwitch.setChecked(user.canShowHiddenFiles());
                disablePasswordAuthSwitch.setChecked(user.isPasswordAuthDisabled());
            }

            // SSH profiles can edit only hidden-file visibility and access paths, so identity,
            // password, notification, key and password-auth controls are disabled or hidden.
            if (user.isSsh()) {
                fullNameInput.setEnabled(false);
                usernameInput.setEnabled(false);
                view.findViewById(R.id.text_input_layout_user_editing_password).setVisibility(View.GONE);
                view.findViewById(R.id.group_user_editing_notification).setVisibility(View.GONE);
                emailWrapper.setVisibility(View.GONE);
                view.findViewById(R.id.group_user_editing_public_keys_label).setVisibility(View.GONE);
                publicKeysWrapper.setVisibility(View.GONE);
                view.findViewById(R.id.group_user_editing_disable_password_auth).setVisibility(View.GONE);
            }

            notificationCheckBox.setOnCheckedChangeListener((v, isChecked) -> setViewVisibility(emailWrapper, v, isChecked));

            Intent intent = StorageUtils.createOpenTreeIntent(requireContext());
            boolean isLegacyStorage = false;

            // With all-files access granted, plain file paths are used instead of the document picker
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) {
                Intent manageStorageIntent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                if (manageStorageIntent.resolveActivity(activity.getPackageManager()) != null) {
                    if (Environment.isExternalStorageManager()) {
                        isLegacyStorage = true;
                    }
                }
            }

            MaterialTextView safNotSupportedView = view.findViewById(R.id.text_view_saf_not_supported);
            // The SAF warning stays visible only when there is no tree intent and no all-files
            // access.
            if (intent != null || isLegacyStorage) {
                safNotSupportedView.setVisibility(View.GONE);
            }

            // The flag is copied into an effectively final local so the click lambdas below can
            // capture it.
            boolean finalIsLegacyStorage = isLegacyStorage;
            view.findViewById(R.id.button_user_editing_add_access_path)
                    .setOnClickListener(v -> onAddAccessPathClick(finalIsLegacyStorage, intent, v));
            view.findViewById(R.id.image_button_add_access_path_app_dir)
                    .setOnClickListener(v -> onAddAppDirClick(view, v));
            // The launcher is registered here, before the fragment starts, and is launched later
            // from onAddPublicKeysClick.
            documentPicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(),
                    this::onPublicKeyFilesPicked);
            view.findViewById(R.id.button_user_editing_add_public_keys)
                    .setOnClickListener(v -> onAddPublicKeysClick(finalIsLegacyStorage, intent, v));

            // Both help buttons appear only on TV devices and open the same access-path help text.
            for (int resId : new int[]{R.id.button_user_editing_public_keys_help_android_tv,
                    R.id.button_user_editing_access_paths_help_android_tv}) {
                View helpButton = view.findViewById(resId);
                helpButton.setVisibility(DeviceUtils.isTelevision(requireContext())
                        ? View.VISIBLE : View.GONE);
                helpButton.setOnClickListener(this::showAddPathHelp);
            }

            view.findViewById(R.id.iv_public_key_info).setOnClickListener(this::showPublicKeyHelp);

            refreshAccessPaths();
            // The working list holds new KeyEntry objects with the same label, path and comment,
            // so additions and removals do not touch the profile's list until saveUser.
            for (KeyEntry keyEntry : user.getKeys()) {
                KeyEntry entry = new KeyEntry(keyEntry.getLabel(), keyEntry.getKeyPath(), keyEntry.getComment());
                publicKeys.add(entry);
            }
            refreshPublicKeys();
        }
        return view;
    }

    /**
     * Cleans up after the dialog closes: a working key whose path is not in the profile's list was
     * copied in this session but never saved.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Delete copied key files that were not saved with the user
        for (KeyEntry key : publicKeys) {
            boolean found = false;
            for (KeyEntry keyEntry : user.getKeys()) {
                if (keyEntry.getKeyPath().equals(key.getKeyPath())) {
                    found = true;
                    break;
                }
            }
            // After a save the profile's list holds the working entries, so nothing is deleted.
            // After a cancel, every file added in this session is removed, while saved keys keep
            // their files.
            if (!found) {
                new File(key.getKeyPath()).delete();
            }
        }
    }
}
