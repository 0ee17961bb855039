/*
 * Shows one photo result inside SearchDialog: the full image, the uploader's profile picture, the
 * uploader's name and the description. The host must call setPhotoItem before the view is created,
 * because onCreateView reads photoItem straight away through initValue. The main image loads into
 * a Picasso Target, and that Target draws the bitmap and stops the spinner. The profile picture
 * loads straight into its view, with a stock image when there is none.
 */
package biz.zalveto.cocbmap.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.object.PhotoItem;

import com.parse.ParseFile;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.victor.loading.rotate.RotateLoading;

import de.hdodenhof.circleimageview.CircleImageView;

public class PhotoViewFragment extends BaseFragment {

    private SearchDialog dialog;
    private DialogListener listener;
    private PhotoItem photoItem;

    private ImageView imgView;
    private TextView tvName, tvDescription;
    private CircleImageView imgProfile;
    private RotateLoading rotateLoading;

    /**
     * Kept in a field because Picasso holds a Target only weakly, and a local Target could be
     * collected before the bitmap arrives.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imgView.setImageBitmap(bitmap);
            rotateLoading.stop();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_photoview, container, false);
        initView(rootView);
        initValue();
        return rootView;
    }

    private void initView(View rootView) {
        imgView = rootView.findViewById(R.id.imgView);
        imgProfile = rootView.findViewById(R.id.imgProfile);
        tvName = rootView.findViewById(R.id.tvName);
        tvDescription = rootView.findViewById(R.id.tvDescription);
        rotateLoading = rootView.findViewById(R.id.rotateloading);
    }

    private void initValue() {

        // Started before the request, and stopped only in the target's onBitmapLoaded.
        rotateLoading.start();
        // Memory and network caches are both bypassed, so the photo is downloaded again each time
        // the fragment opens, and it is decoded to exactly 1280x720.
        Picasso.with(getActivity())
                .load(photoItem.getPhotoUrl())
                .resize(1280, 720)
                .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                .into(target);

        // A user with no ProfilePhoto file gets the stock image at once; otherwise the same image
        // acts as the placeholder during loading and as the fallback if loading fails.
        ParseFile profileFile = photoItem.getUser().getParseFile("ProfilePhoto");
        if (profileFile == null) {
            imgProfile.setImageResource(R.mipmap.nopic);
        } else {
            Picasso.with(getActivity())
                    .load(profileFile.getUrl())
                    .placeholder(R.mipmap.nopic)
                    .resize(500, 500)
                    .error(R.mipmap.nopic)
                    .into(imgProfile);
        }
        tvName.setText(photoItem.getUser().getUsername());
        tvDescription.setText(photoItem.getDescription());

    }

    public void setDialog(SearchDialog dialog) {
        this.dialog = dialog;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setPhotoItem(PhotoItem photoItem) {
        this.photoItem = photoItem;
    }
}
