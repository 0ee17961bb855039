/*
 * Edits the signed-in user's profile photo, cover photo, name and clan name. initValue loads the
 * current values from UserItem into the views and into the new* fields. Gallery picks come back
 * through onActivityResult into initBitMap, which checks the size and replaces newProfile or
 * newCover. onSave compares each pending value with UserItem's and puts only the differences on
 * the ParseUser, then saves in the background. isChange, shared by the delete buttons, onSave and
 * the save callback, decides whether a save happens; newInstance hands out one instance held in a
 * static field.
 */
package biz.zalveto.cocbmap.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.dialog.DialogListener;
import biz.zalveto.cocbmap.object.UserItem;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.victor.loading.rotate.RotateLoading;

public class SettingFragment extends BaseFragment {
    private ImageView imageCover,imageProfile;
    private Button btnPC,btnDeletePC,btnProfile,btnDeleteProfile;
    private EditText edName,edClanName;
    private RotateLoading loading_cover,loading_profile;
    /**
     * Set by the delete buttons and by onSave when it finds a difference; cleared only after a
     * successful save.
     */
    private boolean isChange=false;
    private ParseFile newCover=null;
    private ParseFile newProfile=null;
    private String newName,newClanName;
    private DialogListener listener;
    private RelativeLayout layoutSave;
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static SettingFragment newInstance(){
        if(fragment==null){
            fragment = new SettingFragment();
        }
        return fragment;
    }
    private static SettingFragment fragment;
    public SettingFragment(){

    }
    /**
     * Delete only clears the pending file and the preview; nothing is sent until Save, and setting
     * isChange lets Save go ahead.
     */
    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btnPC){
                openGallery(SELECT_COVER);
            }else if(v.getId()==R.id.btnDeletePC){
                newCover=null;
                imageCover.setImageBitmap(null);
                isChange=true;
            }else if(v.getId()==R.id.btnProfile){
                openGallery(SELECT_PROFILE);
            }else if(v.getId()==R.id.btnDeleteProfile){
                newProfile=null;
                imageProfile.setImageBitmap(null);
                isChange=true;
            }else if(v.getId()==R.id.layoutSave){
                onSave();
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(rootView);
        // Without a signed-in user the form stays empty and no click listeners are attached, so
        // the buttons do nothing.
        if(ParseUser.getCurrentUser()!=null){
            initValue();
            initEvent();
        }
        return  rootView;
    }
    private void initView(View rootView){
        imageCover = rootView.findViewById(R.id.imageCover);
        imageProfile = rootView.findViewById(R.id.imageProfile);
        btnPC = rootView.findViewById(R.id.btnPC);
        btnDeletePC = rootView.findViewById(R.id.btnDeletePC);
        btnProfile = rootView.findViewById(R.id.btnProfile);
        btnDeleteProfile = rootView.findViewById(R.id.btnDeleteProfile);
        edName = rootView.findViewById(R.id.edName);
        edClanName = rootView.findViewById(R.id.edClanName);
        layoutSave = rootView.findViewById(R.id.layoutSave);
        loading_cover = rootView.findViewById(R.id.loading_cover);
        loading_profile = rootView.findViewById(R.id.loading_profile);
    }
    public void initValue(){
        loading_cover.start();
        loading_profile.start();
        // Memory and network caches are skipped, so a photo just replaced by onSave is downloaded
        // again instead of shown from cache. Each load stops its spinner in the matching Target,
        // on success or failure.
        Picasso.with(getActivity()).load(UserItem.newInstance().getProfilePhoto_url()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(target_profile);
        Picasso.with(getActivity()).load(UserItem.newInstance().getCoverImage_url()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(target_cover);
        edName.setText(UserItem.newInstance().getUsername());
        edClanName.setText(UserItem.newInstance().getClanName());
        // The pending values start as the objects UserItem returns, and onSave compares against
        // UserItem by reference, so only a pick or delete that replaces them counts as a photo
        // change.
        newProfile = UserItem.newInstance().getProfilePhoto();
        newCover = UserItem.newInstance().getCoverImage();
        newName = UserItem.newInstance().getUsername();
        newClanName = UserItem.newInstance().getClanName();

    }
    private void initEvent(){
        btnPC.setOnClickListener(onClicked);
        btnDeletePC.setOnClickListener(onClicked);
        btnProfile.setOnClickListener(onClicked);
        btnDeleteProfile.setOnClickListener(onClicked);
        layoutSave.setOnClickListener(onClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled picks are ignored. Any exception, such as a null Intent or an unreadable Uri,
        // is swallowed and leaves the form as it was.
        if(resultCode == Activity.RESULT_OK){
            try {
                Uri selectedImageUri = data.getData();
                initBitMap(requestCode,getPath(selectedImageUri),getBitmapFromUri(selectedImageUri));
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Kept in a field because Picasso holds a Target only weakly; a target held nowhere else could
     * be collected before the image arrives.
     */
    private Target target_cover = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imageCover.setImageBitmap(bitmap);
            loading_cover.stop();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            imageCover.setImageResource(R.mipmap.nopic);
            loading_cover.stop();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
    private Target target_profile = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imageProfile.setImageBitmap(bitmap);
            loading_profile.stop();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            imageProfile.setImageResource(R.mipmap.nopic);
            loading_profile.stop();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
    private void initBitMap(int code_select,String path,Bitmap bitMap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions from the file path, without allocating pixels; if the path is
        // null or cannot be decoded, the sizes fall below the minimums and the photo is rejected
        // as too small.
        BitmapFactory.decodeFile(path, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        Log.d("PathTest","path:" + path + " width: " + imageWidth + " Height: " + imageHeight);
        // Profile photos need at least 500 by 500. For example, 800x600 passes and is
        // center-cropped by extractThumbnail to 500x500 for upload, while the preview shows the
        // whole picked bitmap; 499x900 fails the width test.
        if(code_select==SELECT_PROFILE){
            if(imageWidth<500){
                showErrorDialog("Photo too small.");
            }else if(imageHeight<500) {
                showErrorDialog("Photo too small.");
            }else {
                newProfile=createParseFile(ThumbnailUtils.extractThumbnail(bitMap, 500, 500));
                imageProfile.setImageBitmap(bitMap);
                imageProfile.invalidate();
            }
        }else if (code_select == SELECT_COVER) {
            // Cover photos need at least minWidth x minHeight (1400x700) and upload at full size.
            if (imageWidth < minWidth) {
                showErrorDialog("Photo too small.");
            } else if (imageHeight < minHeight) {
                showErrorDialog("Photo too small.");
            } else {
                newCover=createParseFile(bitMap);
                imageCover.setImageBitmap(bitMap);
                imageCover.invalidate();
            }
        }
    }
    private void onSave(){
        ParseUser currentUser= ParseUser.getCurrentUser();
        // Writes the cover, or removes it after a delete, only when it is not the file loaded in
        // initValue.
        if(newCover!=UserItem.newInstance().getCoverImage()){
            // Removing first means a deleted photo (null) leaves the field unset, while a new file
            // replaces the old one.
            currentUser.remove("CoverImage");
            if(newCover!=null) currentUser.put("CoverImage",newCover);
            Log.d("check","1");
            isChange=true;
        }
        if(newProfile!=UserItem.newInstance().getProfilePhoto()){
            currentUser.remove("ProfilePhoto");
            if(newProfile!=null) currentUser.put("ProfilePhoto",newProfile);
            Log.d("check","2");
            isChange=true;
        }
        // The comparison ignores case and skips an empty field, so changing Abc to abc, or
        // clearing the name, writes nothing.
        if(edName.getText().toString().equalsIgnoreCase(UserItem.newInstance().getUsername())==false && !edName.getText().toString().isEmpty()){
            currentUser.setUsername(edName.getText().toString());
            Log.d("check","3:"+edName.getText().toString()+" : "+UserItem.newInstance().getUsername());
            isChange=true;
        }
        if(edClanName.getText().toString().equalsIgnoreCase(UserItem.newInstance().getClanName())==false && !edClanName.getText().toString().isEmpty()){
            currentUser.put("ClanName",edClanName.getText().toString());
            Log.d("check","4");
            isChange=true;
        }
        // isChange can already be true from a delete even when no field differs, and then the user
        // is saved without a field change.
        if(isChange == false){
            showErrorDialog("Please make a change.");
        }else {
            showLoadingDialog("Saving");
            // A failed save shows its error and keeps the form as edited.
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hideLoadingDialog();
                    if (e != null) {
                        showErrorDialog(e.getMessage());
                        return;
                    }
                    // Drops the UserItem instance before initValue reloads the form, then clears
                    // isChange and calls the listener, if one is set, with a null argument.
                    UserItem.removeInstance();
                    initValue();
                    isChange = false;
                    if (listener != null)
                        listener.onReturn(null);
                }
            });
        }
    }
    /**
     * The listener receives onReturn(null) after each successful save.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
    public DialogListener getListener() {
        return listener;
    }
}
