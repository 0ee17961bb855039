/*
 * Hosts either the search form or a single photo view in its container. The choice depends on
 * whether setPhotoItem was called before the view is created. Callers set the listener, and
 * optionally the photo item, before showing the dialog. Both are passed on to the child fragment,
 * along with a reference back to this dialog, so the child can report results and dismiss it.
 */
package biz.zalveto.cocbmap.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.object.PhotoItem;

public class SearchDialog extends DialogFragment {

    private DialogListener listener;
    private PhotoItem photoItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search, container, false);

        // Remove DialogFragment Background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Uses the child fragment manager so the inner fragment lives and dies with this dialog.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // A null photo item means search mode, so the search form is shown; otherwise the given
        // item is displayed.
        if (photoItem == null) {
            SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
            searchDialogFragment.setListener(listener);
            searchDialogFragment.setDialog(this);
            transaction.add(R.id.container, searchDialogFragment);
        } else {
            PhotoViewFragment photoViewFragment = new PhotoViewFragment();
            photoViewFragment.setListener(listener);
            photoViewFragment.setDialog(this);
            photoViewFragment.setPhotoItem(photoItem);
            transaction.add(R.id.container, photoViewFragment);
        }

        transaction.commit();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so the title bar is removed
        // here, while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setPhotoItem(PhotoItem photoItem) {
        this.photoItem = photoItem;
    }
}
