/*
 * Keeps one UserItem in a static field and hands it out through newInstance, which rebuilds it
 * when it holds a different user object than Parse's current user. Building it for a signed-in
 * user runs a blocking Favorite query that fills an id list and a PhotoItem list from the same
 * rows. removeInstance makes the next newInstance rebuild.
 */
package biz.zalveto.cocbmap.object;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user with its favorites, loaded when the item is made. There is one at a time,
 * made anew whenever the signed-in user changes (an empty one when nobody is signed in).
 */
public class UserItem {

    private static UserItem userItem;

    private ParseUser parseUser;
    private List<String> listFavoriteId = new ArrayList<>();
    private List<PhotoItem> listFavorite = new ArrayList<>();

    public static UserItem newInstance() {
        // Compares by identity: a new login or a logout (null) gives a mismatch and a rebuild,
        // while the same user object keeps its lists as they are.
        if (userItem == null || userItem.parseUser != ParseUser.getCurrentUser()) {
            userItem = new UserItem(ParseUser.getCurrentUser());
        }
        return userItem;
    }

    public static void removeInstance() {
        userItem = null;
    }

    private UserItem(ParseUser parseUser) {
        this.parseUser = parseUser;
        if (parseUser != null) {
            loadFavorite();
        }
    }

    private void loadFavorite() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Favorite");
        query.whereEqualTo("userId", parseUser);
        // Includes each photo with its poster, so PhotoItem can read the poster without another
        // fetch.
        query.include("photo.UserId");
        try {
            for (ParseObject favorite : query.find()) {
                ParseObject photo = favorite.getParseObject("photo");
                // Favorites with an empty photo pointer are skipped.
                if (photo != null) {
                    listFavoriteId.add(photo.getObjectId());
                    listFavorite.add(new PhotoItem(photo));
                }
            }
        } catch (ParseException e) {
            // A failed query is only logged, and the item keeps empty lists.
            Log.d("UserItem", "favorites: " + e.getMessage());
        }
    }

    public ParseUser getParseUser() {
        return parseUser;
    }

    public String getUsername() {
        return parseUser.getUsername();
    }

    public String getClanName() {
        return parseUser.getString("ClanName");
    }

    public ParseFile getProfilePhoto() {
        return parseUser.getParseFile("ProfilePhoto");
    }

    public ParseFile getCoverImage() {
        return parseUser.getParseFile("CoverImage");
    }

    public String getProfilePhoto_url() {
        return PhotoItem.urlOf(getProfilePhoto());
    }

    public String getCoverImage_url() {
        return PhotoItem.urlOf(getCoverImage());
    }

    /**
     * The lists themselves are returned, so a change made by a caller changes the item.
     */
    public List<String> getListFavoriteId() {
        return listFavoriteId;
    }

    public List<PhotoItem> getListFavorite() {
        return listFavorite;
    }

    /**
     * Removes the first PhotoItem with that objectId from listFavorite only; listFavoriteId is not
     * touched here.
     */
    public void removeListFavorite(String photoId) {
        for (int i = 0; i < listFavorite.size(); i++) {
            if (listFavorite.get(i).getPhoto().getObjectId().equals(photoId)) {
                listFavorite.remove(i);
                return;
            }
        }
    }
}
