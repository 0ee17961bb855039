/*
 * Shared base for the app's screens. It keeps one SweetAlertDialog slot that every show method
 * overwrites. Its sign-in and sign-out prompts end in a fresh SignInUpActivity task. Its image
 * helpers chain: a Uri returned after openGallery can be read with getBitmapFromUri and the Bitmap
 * packed by createParseFile. onCreate must run before showLogoutDialog's confirm, which uses the
 * preferences built there.
 */
package biz.zalveto.cocbmap.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.dialog.DialogListener;
import biz.zalveto.cocbmap.object.UserItem;
import biz.zalveto.cocbmap.util.MySharedPreferences;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds only the most recently shown dialog, since each show method replaces it. So
     * hideLoadingDialog dismisses whatever was shown last, and it throws NullPointerException if
     * nothing was shown yet.
     */
    private SweetAlertDialog sad;
    /**
     * Receives onReturn(null) when the success dialog is dismissed; set it with setListener before
     * calling showSuccessDialog.
     */
    private DialogListener listener;
    public int minHeight=700,minWidth=1400;

    private MySharedPreferences preferences;
    public final int SELECT_POST=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because showLogoutDialog's confirm clears the stored user through it; a
        // subclass that skipped super.onCreate would leave it null.
        preferences =new MySharedPreferences(this);
    }

    public void showLoadingDialog(String msg){
        sad = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitleText(msg);
        // Not cancelable, so back and outside taps leave it on screen until hideLoadingDialog
        // dismisses it.
        sad.setCancelable(false);
        sad.show();
    }

    public void hideLoadingDialog(){
        sad.dismissWithAnimation();
    }

    public void showErrorDialog(String msg){
        sad = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sad.setTitleText(getResources().getString(R.string.error));
        sad.setContentText(msg);
        sad.show();
    }

    public void showSuccessDialog(String msg) {
        sad = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sad.setTitleText(getResources().getString(R.string.error));
        sad.setTitleText(msg);
        // Any dismissal, by button or by back, reports to the listener.
        sad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onReturn(null);
            }
        });
        sad.show();
    }

    public void showLoginDialog() {
        sad = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sad.showCancelButton(true);
        sad.setConfirmText(getResources().getString(R.string.login));
        sad.setCancelText(getResources().getString(R.string.cancel));
        sad.setTitleText("Login Required");
        sad.setContentText("Please login to use this feature");
        sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Finishes this activity and those below it in the task with the same affinity
                // before opening sign-in, so back cannot return to the earlier screens.
                ActivityCompat.finishAffinity(BaseActivity.this);
                Intent intent = new Intent(getApplicationContext(), SignInUpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        sad.show();
    }

    public void showLogoutDialog() {
        sad = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        // Wording follows the sign-in state when the dialog is built; the confirm handler checks
        // the state again at tap time.
        if (ParseUser.getCurrentUser() == null) {
            sad.setTitleText("Login");
            sad.setContentText("Do you want to login?");
        } else {
            sad.setTitleText("Logout");
            sad.setContentText("Do you want to logout?");
        }
        sad.showCancelButton(true);
        sad.setConfirmText(getResources().getString(R.string.login));
        sad.setCancelText(getResources().getString(R.string.cancel));
        sad.setCancelText("No").setConfirmText("Yes");
        sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // A signed-out user skips the logout steps and goes straight to the sign-in
                // screen.
                if(ParseUser.getCurrentUser()!=null){
                    ParseUser.logOut();
                    UserItem.newInstance();
                    preferences.clearUser();
                }
                toLogin();
            }
        });
        sad.show();
    }

    public void toLogin() {
        // Same sequence as the login dialog's confirm: finish the affinity stack, then start
        // sign-in as a new task.
        ActivityCompat.finishAffinity(BaseActivity.this);
        Intent intent = new Intent(getApplicationContext(), SignInUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public DialogListener getListener() {
        return listener;
    }

    /**
     * requestCode comes back in onActivityResult.
     */
    public void openGallery(int requestCode){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick among the apps that can supply an image.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    /**
     * Returns null for a null uri, the DATA column of the first row (null when the provider has no
     * such column or no row), or uri.getPath() when the query gives no cursor.
     */
    public String getPath(Uri uri) {
        String path=null;
        if( uri != null )
        {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery( uri, projection, null, null, null );

            if( cursor != null )
            {
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst())
                    path=cursor.getString(column_index);
            }
            else
                path=uri.getPath();
        }
        return path;
    }

    public Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens a read-only descriptor; openFileDescriptor throws FileNotFoundException, an
        // IOException, when the Uri cannot be opened.
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // Decodes at full resolution because no options are passed; BitmapFactory returns null
        // when the content is not a decodable image.
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }


    public String imageName(){
        // The pattern uses the default time zone and a 24-hour clock. A call at 14:05:09 gives a
        // name ending in _14_05_09.jpg, so two calls in the same second yield the same name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        return format.format(new Date())+".jpg";
    }

    public ParseFile createParseFile(Bitmap bitMap){
        // Stays null if any step throws, for example when bitMap is null.
        ParseFile file=null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 80 of 100, held wholly in memory; the resulting byte array becomes
            // the file body.
            bitMap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] data = baos.toByteArray();
            file = new ParseFile(imageName(), data);
        }catch (Exception e){}
        return file;
    }
}
