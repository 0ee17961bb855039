package biz.zalveto.cocbmap.util.fragmentAnim;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import biz.zalveto.cocbmap.R;

/**
 * Slides from the first fragment to the second in one container and puts the step on the back
 * stack, so popping it brings the first one back.
 */
public class FragmentTransactionExtended {

    private FragmentTransaction transaction;
    private Fragment first, second;
    private int containerId;

    public FragmentTransactionExtended(Context context, FragmentTransaction transaction, Fragment first,
                                       Fragment second, int containerId) {
        this.transaction = transaction;
        this.first = first;
        this.second = second;
        this.containerId = containerId;
    }

    public void addTransition() {
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.enter_from_left,
                R.anim.enter_from_left, R.anim.enter_from_right);
        transaction.hide(first);
        transaction.add(containerId, second);
        transaction.addToBackStack(null);
    }

    public void commit() {
        transaction.commit();
    }
}
