/*
 * Shows the photo held in DataStore.SEND_ITEM in a zoomable view and lets a signed-in user toggle
 * three votes and a favorite on it. onCreate runs initView, initValue and initEvent in that order,
 * so views exist before values and listeners use them. The photo's Vote object is fetched in the
 * background into the vote lists, counts and flags. Each vote tap fetches again, edits one list
 * and count, saves, and only then flips the matching flag and icon. Favorites are separate
 * Favorite objects, mirrored in UserItem's lists and MainActivity's counter, and both exits clear
 * SEND_ITEM.
 */
package biz.zalveto.cocbmap.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.object.UserItem;
import biz.zalveto.cocbmap.util.DataStore;
import biz.zalveto.cocbmap.util.MySharedPreferences;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.victor.loading.rotate.RotateLoading;

import java.util.List;

public class DetailActivity extends BaseActivity {

    private SubsamplingScaleImageView imgTownHall;
    private ImageView imgFav, imgProtect, imgFunny, imgWar;
    private LinearLayout layoutProtect, layoutFunny, layoutWar;
    private TextView tvProtect, tvWar, tvFunny, tvDone;
    private MySharedPreferences preferences;
    private RotateLoading rotateLoading;
    /**
     * Each flag records whether the current user has already marked this photo in that category.
     * It picks add or remove on the next tap and changes only after a successful save or delete.
     */
    private boolean isFav = false, isResource = false, isWar = false, isFunny = false;
    /**
     * user_id stays empty when nobody is signed in; every path that reads it is reached only with
     * a current user.
     */
    private String photo_id = "", user_id = "";

    /**
     * Null until the first Vote fetch returns; checkIfVote reads them, so it is called only from
     * that callback.
     */
    private List<String> voteResource, voteWar, voteFunny;
    private int resourceCount, funnyCount, warCount;
    private ParseObject vote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initValue();
        initEvent();
    }

    private void initView() {
        setContentView(R.layout.activity_detail);
        imgTownHall = findViewById(R.id.imgTownHall);
        imgFav = findViewById(R.id.imgFavorite);
        imgProtect = findViewById(R.id.imgProtect);
        imgFunny = findViewById(R.id.imgFunny);
        imgWar = findViewById(R.id.imgWar);
        layoutProtect = findViewById(R.id.layoutProtect);
        layoutFunny = findViewById(R.id.layoutFunny);
        layoutWar = findViewById(R.id.layoutWar);
        tvProtect = findViewById(R.id.tvProtect);
        tvFunny = findViewById(R.id.tvFunny);
        tvWar = findViewById(R.id.tvWar);
        tvDone = findViewById(R.id.tvDone);
        rotateLoading = findViewById(R.id.rotateloading);
    }

    private void initValue() {
        preferences = new MySharedPreferences(getApplicationContext());
        // The spinner runs until Picasso hands the bitmap to target.
        rotateLoading.start();
        if (ParseUser.getCurrentUser() != null) {
            user_id = UserItem.newInstance().getParseUser().getObjectId();
        }
        // SEND_ITEM must be set before this screen starts; its photo id is compared below against
        // the user's favorite ids.
        photo_id = DataStore.SEND_ITEM.getPhoto().getObjectId();
        // Fetched in the background. On ParseException the count labels keep their layout text
        // and the vote icons their layout state.
        ParseObject.createWithoutData("Vote", DataStore.SEND_ITEM.getVote().getObjectId()).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                vote = object;
                voteResource = vote.getList("Resource");
                voteWar = vote.getList("War");
                voteFunny = vote.getList("Funny");
                resourceCount = vote.getInt("ResourceCount");
                funnyCount = vote.getInt("FunnyCount");
                warCount = vote.getInt("WarCount");

                tvProtect.setText(resourceCount + "");
                tvWar.setText(warCount + "");
                tvFunny.setText(funnyCount + "");
                if (ParseUser.getCurrentUser() != null) {
                    checkIfVote();
                }
            }
        });
        // Both caches are bypassed, so each opening downloads the image again.
        Picasso.with(getApplicationContext()).load(DataStore.SEND_ITEM.getPhotoUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                .into(target);
        if (ParseUser.getCurrentUser() != null) {
            // A signed-in user sees the empty heart first, then red if the photo id is among their
            // favorite ids; a signed-out user keeps the layout's icon.
            imgFav.setImageResource(R.drawable.favorite_n_);
            Log.d("FAVORITE_ID", "photo_id:" + photo_id);
            if (UserItem.newInstance().getListFavoriteId().contains(photo_id)) {
                imgFav.setImageResource(R.drawable.favorite_n_red);
                isFav = true;
            }
            imgFav.invalidate();
        }
    }

    private void initEvent() {
        imgFav.setOnClickListener(onClickListener);
        layoutFunny.setOnClickListener(onClickListener);
        layoutProtect.setOnClickListener(onClickListener);
        layoutWar.setOnClickListener(onClickListener);
        tvDone.setOnClickListener(onClickListener);
    }

    private void checkIfVote(){
        // Each category is drawn from whether user_id is in its list. For example, an id in War
        // but not in Resource gives a colored war icon and a gray protect icon.
        if (voteResource.contains(user_id)) {
            imgProtect.setImageResource(R.drawable.m_protect_appcolor);
            isResource = true;
        } else {
            imgProtect.setImageResource(R.drawable.m_protect_gray);
            isResource = false;
        }
        if (voteWar.contains(user_id)) {
            imgWar.setImageResource(R.drawable.m_war_appcolor);
            isWar = true;
        } else {
            imgWar.setImageResource(R.drawable.m_war_gray);
            isWar = false;
        }
        if (voteFunny.contains(user_id)) {
            imgFunny.setImageResource(R.drawable.m_funny_appcolor);
            isFunny = true;
        } else {
            imgFunny.setImageResource(R.drawable.m_funny_gray);
            isFunny = false;
        }
    }

    /**
     * Kept in a field because Picasso holds its Target only weakly; an anonymous Target held
     * nowhere else could be collected before the load finished.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imgTownHall.setImage(ImageSource.bitmap(bitmap));
            rotateLoading.stop();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Done is checked before the sign-in gate so a signed-out user can still leave; every
            // other control needs a current user.
            if (v.getId() == R.id.tvDone) {
                closeActivity();
            }else if(ParseUser.getCurrentUser()==null){
                showLoginDialog();
            }else if(v.getId()==R.id.imgFavorite){
                // isFav picks the direction; it flips only inside the save or delete callbacks.
                if(isFav){
                    removeFavorite();
                }else{
                    addFavorite();
                }
            } else {
                // Lists and counts are re-read from the Vote object before editing, so the edit
                // starts from its current fields; the toggle takes no other tap until it is saved.
                v.setEnabled(false);
                ParseObject.createWithoutData("Vote", DataStore.SEND_ITEM.getVote().getObjectId()).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        // On fetch failure the control is re-enabled and nothing else changes.
                        if (e != null) {
                            v.setEnabled(true);
                            e.printStackTrace();
                            return;
                        }
                        vote = object;
                        voteResource = vote.getList("Resource");
                        voteWar = vote.getList("War");
                        voteFunny = vote.getList("Funny");
                        resourceCount = vote.getInt("ResourceCount");
                        funnyCount = vote.getInt("FunnyCount");
                        warCount = vote.getInt("WarCount");
                        // Example: with resourceCount 5 and isResource false, user_id is added and
                        // the count becomes 6. Had the user already voted, the id would be removed
                        // and the count would drop to 4.
                        if (v.getId() == R.id.layoutProtect) {
                            if (isResource) {
                                voteResource.remove(user_id);
                                resourceCount--;
                            } else {
                                voteResource.add(user_id);
                                resourceCount++;
                            }
                            // The field is replaced whole with the edited list, and its count
                            // field likewise.
                            vote.remove("Resource");
                            vote.put("Resource", voteResource);
                            vote.remove("ResourceCount");
                            vote.put("ResourceCount", resourceCount);
                        } else if (v.getId() == R.id.layoutWar) {
                            if (isWar) {
                                voteWar.remove(user_id);
                                warCount--;
                            } else {
                                voteWar.add(user_id);
                                warCount++;
                            }
                            vote.remove("War");
                            vote.put("War", voteWar);
                            vote.remove("WarCount");
                            vote.put("WarCount", warCount);
                        } else if (v.getId() == R.id.layoutFunny) {
                            if (isFunny) {
                                voteFunny.remove(user_id);
                                funnyCount--;
                            } else {
                                voteFunny.add(user_id);
                                funnyCount++;
                            }
                            vote.remove("Funny");
                            vote.put("Funny", voteFunny);
                            vote.remove("FunnyCount");
                            vote.put("FunnyCount", funnyCount);
                        }
                        // A failed save shows its error; the flag and icon stay as they were.
                        vote.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                v.setEnabled(true);
                                if (e != null) {
                                    Log.d("Error", "error:" + e.getMessage());
                                    showErrorDialog(e.getMessage());
                                    return;
                                }

                                // Flags and icons flip here, after the save succeeded, so they
                                // match the stored lists.
                                if (v.getId() == R.id.layoutProtect) {
                                    if (isResource) {
                                        imgProtect.setImageResource(R.drawable.m_protect_gray);
                                        isResource = false;
                                    } else {
                                        imgProtect.setImageResource(R.drawable.m_protect_appcolor);
                                        isResource = true;
                                    }
                                } else if (v.getId() == R.id.layoutWar) {
                                    if (isWar) {
                                        imgWar.setImageResource(R.drawable.m_war_gray);
                                        isWar = false;
                                    } else {
                                        imgWar.setImageResource(R.drawable.m_war_appcolor);
                                        isWar = true;
                                    }
                                } else if (v.getId() == R.id.layoutFunny) {
                                    if (isFunny) {
                                        imgFunny.setImageResource(R.drawable.m_funny_gray);
                                        isFunny = false;
                                    } else {
                                        imgFunny.setImageResource(R.drawable.m_funny_appcolor);
                                        isFunny = true;
                                    }
                                }
                                // All three labels are rewritten, so the two untouched categories
                                // also show the counts from this fetch.
                                tvProtect.setText(resourceCount + "");
                                tvWar.setText(warCount + "");
                                tvFunny.setText(funnyCount + "");
                                imgProtect.invalidate();
                                imgWar.invalidate();
                                imgFunny.invalidate();
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Finds the first Favorite linking this photo and the signed-in user. When none matches,
     * getFirstInBackground reports an error; it is shown and the icon stays red.
     */
    private void removeFavorite(){
        ParseQuery<ParseObject> queryFav=ParseQuery.getQuery("Favorite");
        queryFav.whereEqualTo("photo", DataStore.SEND_ITEM.getPhoto());
        queryFav.whereEqualTo("userId", UserItem.newInstance().getParseUser());
        queryFav.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e != null) {
                    showErrorDialog(e.getMessage());
                    return;
                }
                try {
                    // delete runs synchronously here; if it throws, the catch only prints, so
                    // local lists, icon and isFav stay as before.
                    parseObject.delete();
                    // Both the id list and the item list drop the photo, then MainActivity's
                    // counter gets the new size, so 3 favorites become 2.
                    UserItem.newInstance().getListFavoriteId().remove(photo_id);
                    UserItem.newInstance().removeListFavorite(photo_id);
                    parseObject.saveInBackground();
                    imgFav.setImageResource(R.drawable.favorite_n_);
                    imgFav.invalidate();
                    isFav=false;
                    MainActivity.refreshFavorite(UserItem.newInstance().getListFavoriteId().size());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void addFavorite() {
        // Local lists and icon update in the callback once the save succeeded; the item is kept
        // here because closing the screen clears SEND_ITEM.
        final PhotoItem item = DataStore.SEND_ITEM;
        ParseObject objFav =new ParseObject("Favorite");
        objFav.put("photo",DataStore.SEND_ITEM.getPhoto());
        objFav.put("userId", UserItem.newInstance().getParseUser());
        objFav.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    showErrorDialog(e.getMessage());
                    return;
                }
                // The id list is what initValue checks when a photo is opened, so the heart shows
                // red on later openings too. The counter goes from 2 to 3, for example.
                UserItem.newInstance().getListFavoriteId().add(photo_id);
                UserItem.newInstance().getListFavorite().add(item);
                MainActivity.refreshFavorite(UserItem.newInstance().getListFavoriteId().size());
                imgFav.setImageResource(R.drawable.favorite_n_red);
                imgFav.invalidate();
                isFav=true;
            }
        });
    }

    private void closeActivity() {
        // Cleared before finish so no stale item remains; the next caller must set SEND_ITEM again
        // before opening this screen.
        DataStore.SEND_ITEM=null;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit so SEND_ITEM is cleared either way; finish inside
        // closeActivity replaces the default back handling.
        closeActivity();
    }
}
