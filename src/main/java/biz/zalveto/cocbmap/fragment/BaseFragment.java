/*
 * Shared base for the app's fragments: it shows progress, error and login-required dialogs through
 * one SweetAlertDialog field, opens the system image picker, and turns a picked content Uri into a
 * file path, a decoded Bitmap or a JPEG ParseFile. Subclasses call openGallery with SELECT_PROFILE
 * or SELECT_COVER and get the same code back in onActivityResult. They then run getPath,
 * getBitmapFromUri and createParseFile on the returned Uri. Each show method replaces the dialog
 * reference, so hideLoadingDialog acts on whichever dialog was shown last.
 */
package biz.zalveto.cocbmap.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.SignInUpActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseFragment extends Fragment {
    /**
     * Minimum cover size in pixels; SettingFragment rejects cover photos narrower than minWidth or
     * shorter than minHeight.
     */
    public int minHeight = 700;
    public int minWidth = 1400;
    /**
     * Request codes for openGallery; the picker result comes back to onActivityResult with the
     * same value, which is how a subclass tells a profile pick from a cover pick.
     */
    public final  int SELECT_PROFILE = 2;
    public final int SELECT_COVER = 3;
    /**
     * Most recently shown dialog; every show method overwrites it without dismissing the one
     * before.
     */
    private SweetAlertDialog sad;

    public BaseFragment() {
    }

    public void showLoadingDialog() {
        sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitleText("Loading");
        sad.setCancelable(false);
        sad.show();
    }

    public void showLoadingDialog(String text) {
        sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitleText(text);
        sad.setCancelable(false);
        sad.show();
    }

    public void hideLoadingDialog() {
        // A hide before any show finds no dialog and does nothing.
        if (sad != null)
            sad.dismissWithAnimation();
    }

    public void showErrorDialog(String text) {
        sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
        sad.setTitleText(getActivity().getResources().getString(R.string.error));
        sad.setContentText(text);
        sad.show();
    }

    public void showLoginDialog() {
        sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
        sad.showCancelButton(true);
        sad.setConfirmText(getResources().getString(R.string.login));
        sad.setCancelText(getResources().getString(R.string.cancel));
        sad.setTitleText("Login Required");
        sad.setContentText("Please login to use this feature");
        sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                Intent i = new Intent(getActivity(), SignInUpActivity.class);
                // Finishes this activity and those below it in the task that share its affinity,
                // then starts sign-in in a new task, so Back from sign-in does not come back here.
                ActivityCompat.finishAffinity(getActivity());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        sad.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void openGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    public String getPath(Uri uri) {
        String result = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Asks the provider for the DATA column, which holds a file path for MediaStore
            // images; when the provider gives no cursor, the Uri's own path part is used instead,
            // and a null uri yields null.
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            } else {
                result = uri.getPath();
            }
        }
        return result;
    }

    public Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens the Uri read-only and decodes the whole image at full resolution; BitmapFactory
        // returns null for data that is not an image, while a missing resource throws from
        // openFileDescriptor.
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }
    public String imageName(){
        // Resolution is one second, so two names made in the same second are identical.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        return format.format(new Date()) + ".jpg";
    }
    public ParseFile createParseFile(Bitmap bitMap){
        ParseFile pFile = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compress image as JPEG at quality 80
            bitMap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] imgByte = stream.toByteArray();
            pFile = new ParseFile(imageName(), imgByte);
        }catch (Exception e){}
        return pFile;
    }
}
