/*
 * Search form shown inside SearchDialog. A seek bar picks a town hall level and four check boxes
 * pick photo types, all pre-filled from MySharedPreferences. Search runs a Parse query for
 * approved Photo rows at that level and saves the choices back to preferences. Up to 20 matches,
 * newest first, go to the listener as PhotoItem objects, and then the dialog closes. setDialog and
 * setListener must be called before either button is pressed, because both fields are used without
 * null checks.
 */
package biz.zalveto.cocbmap.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.util.MySharedPreferences;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SearchDialogFragment extends BaseFragment {

    private DialogListener listener;
    private SearchDialog dialog;

    private DiscreteSeekBar seekBar;
    private TextView tvTownHall;
    private CheckBox chkProtect, chkWar, chkFunny, chkOther;
    private Button btnCancel, btnSearch;

    /**
     * Zero means no level has been picked yet, and doSearch refuses to query while it is zero.
     */
    private int townHallValue = 0;
    private boolean isProtect = false, isWar = false, isFunny = false, isOther = false;

    private MySharedPreferences preferences;

    /**
     * One listener serves all four boxes; the view id tells them apart and keeps the matching flag
     * in step with its box.
     */
    CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.chkProtect) {
                isProtect = isChecked;
            } else if (buttonView.getId() == R.id.chkWar) {
                isWar = isChecked;
            } else if (buttonView.getId() == R.id.chkFunny) {
                isFunny = isChecked;
            } else if (buttonView.getId() == R.id.chkOther) {
                isOther = isChecked;
            }
        }
    };
    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnCancel) {
                dialog.dismiss();
            } else if (v.getId() == R.id.btnSearch) {
                doSearch();
            }
        }
    };
    DiscreteSeekBar.OnProgressChangeListener onProgressChangeListener = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            tvTownHall.setText("TownHall #" + value);
            townHallValue = value;
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_search, container, false);
        initView(rootView);
        initValue();
        initEvent();
        return rootView;
    }

    private void initView(View rootView) {
        seekBar = rootView.findViewById(R.id.seekBar_townHall);
        tvTownHall = rootView.findViewById(R.id.tvTownHall);
        chkProtect = rootView.findViewById(R.id.chkProtect);
        chkWar = rootView.findViewById(R.id.chkWar);
        chkFunny = rootView.findViewById(R.id.chkFunny);
        chkOther = rootView.findViewById(R.id.chkOther);
        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnSearch = rootView.findViewById(R.id.btnSearch);

    }

    private void initValue() {

        preferences = new MySharedPreferences(getActivity());

        seekBar.setProgress(preferences.getLevel());
        isProtect = preferences.getProtect();
        isWar = preferences.getWar();
        isFunny = preferences.getFunny();
        isOther = preferences.getOther();

        // Listeners are attached only later in initEvent, so these calls do not go through
        // onChecked; that is why the flags are also assigned directly above.
        chkWar.setChecked(isWar);
        chkProtect.setChecked(isProtect);
        chkFunny.setChecked(isFunny);
        chkOther.setChecked(isOther);

        // Set directly because the progress listener is not yet attached, so setProgress above did
        // not update this field or the label.
        townHallValue = preferences.getLevel();
        tvTownHall.setText("TownHall #" + townHallValue);
    }

    private void initEvent() {
        seekBar.setOnProgressChangeListener(onProgressChangeListener);
        chkProtect.setOnCheckedChangeListener(onChecked);
        chkWar.setOnCheckedChangeListener(onChecked);
        chkFunny.setOnCheckedChangeListener(onChecked);
        chkOther.setOnCheckedChangeListener(onChecked);
        btnSearch.setOnClickListener(onClicked);
        btnCancel.setOnClickListener(onClicked);
    }

    private void doSearch() {

        if (townHallValue == 0) {
            showErrorDialog("Please Seek TownHall Level.");
        } else {

            showLoadingDialog();

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Photo");
            query.whereEqualTo("Approve", true);
            query.whereEqualTo("Level", townHallValue);
            // Only checked types add a filter, and the filters combine with AND. For example, with
            // War and Funny checked, a row needs TypeWar and TypeFunny both true, while its other
            // type fields can hold any value.
            if (isProtect) {
                query.whereEqualTo("TypeResource", isProtect);
            }
            if (isWar) {
                query.whereEqualTo("TypeWar", isWar);
            }
            if (isFunny) {
                query.whereEqualTo("TypeFunny", isFunny);
            }
            if (isOther) {
                query.whereEqualTo("TypeOther", isOther);
            }

            // Saved before the query runs, so the choices persist even if the query fails.
            preferences.putProtect(isProtect);
            preferences.putWar(isWar);
            preferences.putFunny(isFunny);
            preferences.putOther(isOther);
            preferences.putLevel(townHallValue);

            query.setLimit(20);
            // Fetches the pointed-to user along with each row, so the photo view can read the
            // username and profile photo without another request.
            query.include("UserId");
            query.orderByDescending("updatedAt");

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {

                    // Hidden first so that both the error path and the success path leave no
                    // spinner behind.
                    hideLoadingDialog();
                    // On error the listener is not called and the dialog stays open, so the user
                    // can search again.
                    if (e != null) {
                        showErrorDialog(e.getMessage());
                        return;
                    }

                    List<PhotoItem> items = new ArrayList<>();
                    // An empty list returns an empty result.
                    if (list == null || list.size() == 0) {
                        listener.onReturn(items);
                        dialog.dismiss();
                    } else {
                        for (ParseObject obj : list) {

                            // Can be null for a row without a UserId.
                            ParseUser user = obj.getParseUser("UserId");
                            PhotoItem item = new PhotoItem(obj, user);
                            items.add(item);

                        }
                        listener.onReturn(items);
                        dialog.dismiss();
                    }

                }
            });

        }

    }

    public void setDialog(SearchDialog dialog) {
        this.dialog = dialog;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

}
