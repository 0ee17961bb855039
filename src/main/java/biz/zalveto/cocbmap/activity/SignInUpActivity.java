/*
 * Runs the sign-in/sign-up screen, which switches between a login fragment and a register fragment
 * using one floating action button. onCreate places loginFragment into R.id.fragment_place. Each
 * button tap flips isLogin, restyles the button and calls addTransition. addTransition either adds
 * a RegisterFragment through FragmentTransactionExtended or pops the back stack, depending on how
 * many entries the stack holds. The back key closes the whole activity instead of stepping back
 * through fragments.
 */
package biz.zalveto.cocbmap.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.fragment.signInUp.LoginFragment;
import biz.zalveto.cocbmap.fragment.signInUp.RegisterFragment;
import biz.zalveto.cocbmap.util.fragmentAnim.FragmentTransactionExtended;

public class SignInUpActivity extends BaseActivity {

    private FloatingActionButton fab_toRegister;
    private LoginFragment loginFragment;
    /**
     * Starts true because onCreate shows loginFragment first; the first tap flips it to false, so
     * the button turns white with the login_n_orange icon.
     */
    private boolean isLogin = true;
    /**
     * The listener casts the clicked view, so it must only be attached to a FloatingActionButton.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FloatingActionButton fab = (FloatingActionButton) view;
            isLogin = !isLogin;
            if (isLogin) {
                fab.setImageResource(R.drawable.register_n);
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.app_color)));
            } else {
                fab.setImageResource(R.drawable.login_n_orange);
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.white)));
            }
            fab.invalidate();
            addTransition();
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_up);
        fab_toRegister = findViewById(R.id.fab_toRegister);
        fab_toRegister.setOnClickListener(onClick);

        loginFragment = new LoginFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The two-argument form sets the enter and exit animations for this add only.
        ft.setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right);
        ft.add(R.id.fragment_place, loginFragment);
        ft.commit();
    }

    public void addTransition() {
        // The branch depends only on the back-stack count, not on isLogin: an empty stack adds a
        // new RegisterFragment over loginFragment, and any entry causes a pop instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            RegisterFragment registerFragment = new RegisterFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // loginFragment is created in onCreate, so addTransition must not run before onCreate
            // has finished.
            FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(this, fragmentTransaction, loginFragment,
                    registerFragment, R.id.fragment_place);
            fragmentTransactionExtended.addTransition();
            fragmentTransactionExtended.commit();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        // finish() ends the activity directly, so pressing back never pops a fragment off the back
        // stack.
        finish();
    }
}
