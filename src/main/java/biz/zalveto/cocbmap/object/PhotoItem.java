package biz.zalveto.cocbmap.object;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * One Photo row with its poster. The vote counts come from the photo's Vote row, fetched the first
 * time one is read, unless a Top page has set them from the Vote row it listed.
 */
public class PhotoItem {

    private ParseObject photo;
    private ParseUser user;
    private Integer voteResource, voteWar, voteFunny;

    public PhotoItem(ParseObject photo) {
        this(photo, photo.getParseUser("UserId"));
    }

    public PhotoItem(ParseObject photo, ParseUser user) {
        this.photo = photo;
        this.user = user;
    }

    public ParseObject getPhoto() {
        return photo;
    }

    public ParseObject getVote() {
        return photo.getParseObject("VoteId");
    }

    public String getPhotoUrl() {
        return urlOf(photo.getParseFile("Photo"));
    }

    public String getThumbnail_Url() {
        return urlOf(photo.getParseFile("Thumbnail"));
    }

    public int getLevel() {
        return photo.getInt("Level");
    }

    public String getDescription() {
        return photo.getString("Description");
    }

    public ParseUser getUser() {
        return user;
    }

    public String getClanName() {
        return user.getString("ClanName");
    }

    public int getVoteResource() {
        if (voteResource == null) loadVote();
        return voteResource;
    }

    public int getResourceCount() {
        return getVoteResource();
    }

    public void setVoteResource(int voteResource) {
        this.voteResource = voteResource;
    }

    public int getVoteWar() {
        if (voteWar == null) loadVote();
        return voteWar;
    }

    public int getWarCount() {
        return getVoteWar();
    }

    public void setVoteWar(int voteWar) {
        this.voteWar = voteWar;
    }

    public int getVoteFunny() {
        if (voteFunny == null) loadVote();
        return voteFunny;
    }

    public int getFunnyCount() {
        return getVoteFunny();
    }

    public void setVoteFunny(int voteFunny) {
        this.voteFunny = voteFunny;
    }

    /**
     * Fills the counts not set yet from the Vote row; a photo without one, or a failed fetch,
     * counts 0.
     */
    private void loadVote() {
        ParseObject vote = getVote();
        try {
            if (vote != null) {
                vote.fetchIfNeeded();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            vote = null;
        }
        if (voteResource == null) voteResource = vote == null ? 0 : vote.getInt("ResourceCount");
        if (voteWar == null) voteWar = vote == null ? 0 : vote.getInt("WarCount");
        if (voteFunny == null) voteFunny = vote == null ? 0 : vote.getInt("FunnyCount");
    }

    static String urlOf(ParseFile file) {
        return file == null ? null : file.getUrl();
    }
}
