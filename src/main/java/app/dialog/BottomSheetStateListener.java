/*
 * Bottom sheet callback that holds a sheet open against dragging. As soon as a drag begins, the
 * expanded state is forced back. If the sheet still reaches the hidden state, the owning dialog is
 * dismissed. OpenIntentsDialog attaches it when its sheet is shown; the stored openIntentsDialog
 * reference is not read in this class.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class BottomSheetStateListener extends BottomSheetBehavior.BottomSheetCallback {
            final BottomSheetBehavior behavior;
            final DialogInterface dialogInterface;
            final OpenIntentsDialog openIntentsDialog;

            BottomSheetStateListener(OpenIntentsDialog openIntentsDialog,
                                     DialogInterface dialog,
                                     BottomSheetBehavior bottomSheetBehavior) {
                this.openIntentsDialog = openIntentsDialog;
                dialogInterface = dialog;
                behavior = bottomSheetBehavior;
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialogInterface.dismiss();
                }
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }
