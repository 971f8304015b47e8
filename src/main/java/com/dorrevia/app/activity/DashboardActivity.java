/*
 * Builds the main screen of the app: a drawer menu beside a content frame that shows the deal list
 * or an information page, plus a location flow that reports the device position to the server.
 * onCreate shows a fresh DealListFragment and connects the LocationClient. onConnected then asks
 * for fixes and arms a timeout, and whichever of onLocationChanged or gpsTimeout runs first
 * cancels the other and calls updateUserPosition. Activities for login, signup, profile, deal
 * detail and city picking are started with the REQUEST_CODE_* values, and onActivityResult routes
 * each reply by its request and result code. The static customBackAction, set by the drawer
 * handlers, decides what the back key does.
 */
package com.dorrevia.app.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.MyVouchersActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.SignUpActivity;
import com.dorrevia.app.controller.login.FbLoginDelegate;
import com.dorrevia.app.controller.login.GPlusLoginDelegate;
import com.dorrevia.app.controller.login.TTLoginDelegate;
import com.dorrevia.app.fragments.AboutFragment;
import com.dorrevia.app.fragments.ContactFragment;
import com.dorrevia.app.fragments.DealListFragment;
import com.dorrevia.app.fragments.DealListFragment.OnReadyCallback;
import com.dorrevia.app.fragments.HowFragment;
import com.dorrevia.app.fragments.PrivacyPolicyFragment;
import com.dorrevia.app.fragments.RegisterPopupDialogFragment;
import com.dorrevia.app.fragments.TOSFragment;
import com.dorrevia.app.picasso.transformations.AvatarTransformation;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.LoggerUtils;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.SignoutFlowInterface;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pushio.manager.PushIOManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * DashboardActivity class
 * 
 * This class represent the Drawer Menu for the Application
 * 
 */
public class DashboardActivity extends DorreViaActivity implements SignoutFlowInterface,
        LocationListener, ConnectionCallbacks, OnConnectionFailedListener {

    /**
     * Result codes that other screens return to this activity; onActivityResult compares them
     * against the resultCode of each reply.
     */
    public static final int RESULT_CODE_REDIRECT_LOGIN = 51;
    public static final int RESULT_OK_GOTO_DEALDETAIL = 510;
    public static final int RESULT_CODE_REDIRECT_SIGNUP = 101;
    public static final int RESULT_CODE_REDIRECT_FBLOGIN = 151;
    public static final int RESULT_CODE_REDIRECT_TTLOGIN = 152;
    public static final int RESULT_CODE_REDIRECT_GPLOGIN = 153;

    /**
     * Returned by the city picker to ask for a new device position instead of an immediate list
     * reload.
     */
    public static final int RESULT_CODE_SAVE_DEFAULT = 710;

    public static DashboardActivity mDashboardActivity = null;

    /**
     * Static login helpers, each null until set elsewhere; every lifecycle and result hook below
     * checks for null before forwarding to them.
     */
    public static FbLoginDelegate mFbLoginDelegate;
    public static GPlusLoginDelegate mGPlusLoginDelegate;
    public static TTLoginDelegate mTTLoginDelegate;

    private List<View> mSettingViewList;
    private DrawerLayout mDrawerLayout;
    private PushIOManager mPushIOManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom action bar is set up before the content view, and its drawer button handler
        // only reads mDrawerLayout when clicked, after the line below has set it.
        initActionBar();
        setContentView(R.layout.dashboard_layout);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // PUSH_KEY_ALERT is "alert", so this only logs when the activity was opened from a push
        // that carried an alert text.
        if (getIntent().hasExtra(PUSH_KEY_ALERT)) {
            Log.e("Last Push: ---> ", getIntent().getStringExtra(PUSH_KEY_ALERT));
        }
        mSettingViewList = new ArrayList<View>();

        mPushIOManager = PushIOManager.getInstance(this);

        // Registration with the push service is requested on every create; the receiver registered
        // in onResume handles pushes that arrive while the screen is shown.
        mPushIOManager.ensureRegistration();

        // The initial list gets an empty ready callback, so nothing extra runs once it is ready;
        // later reloads pass callbacks that prepare the deal views.
        showDealListFragmentWithCallback(new OnReadyCallback() {

            @Override
            public void isReady() {
            }
        });

        // Google Play location services
        mLocationClient = new LocationClient(this, this, this);
        // The connection is asynchronous: location fixes are only requested in onConnected, so no
        // position is sent before that callback runs.
        mLocationClient.connect();

        // A user who is not logged in gets the non-cancelable register dialog on top of the list
        // right away.
        if (!UserUtils.isLogued(this)) {
            Log.i("Log.onCreate", "User not logged ind");
            unLoggedView();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Initialises the tracker used by trackDealList, so events from any later callback go
        // through an initialised tracker.
        TemporalPersistenceUtil.initTracker(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate.
        mLocationClient.disconnect();
    }

    /**
     * Created anew on each onResume and unregistered in onPause; since Android always calls
     * onResume before onPause, the field is set when onPause reads it.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here means pushes that arrive while the activity is paused do not reach
        // the in-app receiver above.
        unregisterReceiver(mBroadcastReceiver);
        // Facebook singup assistant
        if (mFbLoginDelegate != null) {
            mFbLoginDelegate.onPause();
        }

        // Google plus signup assistant
        if (mGPlusLoginDelegate != null) {
            mGPlusLoginDelegate.onPause();
        }

        // Twitter signup assistant
        if (mTTLoginDelegate != null) {
            mTTLoginDelegate.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the drawer profile panel on every return to the screen, for example after a
        // login finished in another activity.
        if (UserUtils.isLogued(this)) {
            prepareLoguedView();
        }

        // getResultExtras and abortBroadcast only take effect for ordered broadcasts, so this
        // receiver relies on the push broadcast being sent in order.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Show the incoming push message while the app is open
                String alert = intent.getStringExtra(PUSH_KEY_ALERT);
                // A push without an alert has no message to show or log.
                if (alert != null) {
                    Toast.makeText(context, alert, Toast.LENGTH_LONG).show();
                    Log.e("Last Push: ", alert);
                }
                Bundle bundle = this.getResultExtras(true);
                // Mark the push as handled inside the app and stop the
                // broadcast from going further
                bundle.putInt(PushIOManager.PUSH_STATUS, PushIOManager.PUSH_HANDLED_IN_APP);
                this.setResultExtras(bundle);
                abortBroadcast();
            }
        };
        // Only broadcasts with this exact action string reach the receiver.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.pushio.basic.PUSHIOPUSH"));

        // Facebook singup assistant
        if (mFbLoginDelegate != null) {
            mFbLoginDelegate.onResume();
        }

        // Google plus signup assistant
        if (mGPlusLoginDelegate != null) {
            mGPlusLoginDelegate.onResume();
        }

        // Twitter singup assistant
        if (mTTLoginDelegate != null) {
            mTTLoginDelegate.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Calls resetEID on the push manager every time the activity stops.
        mPushIOManager.resetEID();
    }

    @Override
    public void initActionBar() {
        super.initActionBar();

        // While the normal action bar is shown, the drawer button toggles the left drawer: open
        // closes it, closed opens it.
        getSupportActionBar().getCustomView().findViewById(R.id.dashboard_actionbardrawer_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else
                    mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

    }

    @Override
    public void initSearchActionBar() {
        super.initSearchActionBar();

        // In search mode the same drawer button instead leaves search: it restores the normal
        // action bar first and then tells the current deal list to cancel its search.
        getSupportActionBar().getCustomView().findViewById(R.id.dashboard_actionbardrawer_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                initActionBar();
                fragment.cancelSearchFromActionBar();
            }
        });

        getSupportActionBar().getCustomView().findViewById(R.id.dashboard_actionbarsearch_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.searchFromActionBar();
            }
        });

    }

    /**
     * Every result is forwarded to each existing login helper first, whatever its request code,
     * and then matched against the request codes this activity started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Facebook integration callback
        if (mFbLoginDelegate != null) {
            mFbLoginDelegate.onActivityResult(requestCode, resultCode, data);
        }

        // Google plus integration callback
        if (mGPlusLoginDelegate != null) {
            mGPlusLoginDelegate.onActivityResult(requestCode, resultCode, data);
        }

        // Twitter integration callback
        if (mTTLoginDelegate != null) {
            mTTLoginDelegate.onActivityResult(requestCode, resultCode, data);
        }

        // A successful sign-in builds a new deal list and, once it is ready, prepares its views
        // and records the listing event; a sign-in that returns RESULT_CODE_REDIRECT_SIGNUP (101)
        // opens the signup screen instead.
        if (requestCode == REQUEST_CODE_SIGNIN) {
            if (resultCode == RESULT_OK) {
                showDealListFragmentWithCallback(new OnReadyCallback() {

                    public void isReady() {
                        fragment.prepareDealViews();
                        trackDealList();
                    }
                });
            } else if (resultCode == RESULT_CODE_REDIRECT_SIGNUP) {
                onSignUpClick(null);
            }
        } else if (requestCode == REQUEST_CODE_SIGNUP) {
            if (resultCode == RESULT_OK) {
                showDealListFragmentWithCallback(new OnReadyCallback() {

                    public void isReady() {
                        fragment.prepareDealViews();
                        trackDealList();
                    }
                });
            }
        } else if (requestCode == REQUEST_CODE_PROFILE) {
            if (data != null) {
                // A "logoutresult" of ACTIVITY_LOGOUT_VALUE_OK means the profile screen asked for
                // a logout. Any other value, or no data at all, only refreshes the displayed name.
                int result = data.getIntExtra("logoutresult", 0);
                if (ACTIVITY_LOGOUT_VALUE_OK == result) {
                    logout();
                } else {
                    updateUserInfo();
                }

            } else {
                updateUserInfo();
            }
        } else if (requestCode == REQUEST_CODE_DEALDETAIL) {
            // Login is started with REQUEST_CODE_DEALDETAIL, so its RESULT_OK comes back into this
            // same branch, reloads the deals and reopens the deal detail.
            if (resultCode == RESULT_CODE_REDIRECT_LOGIN) {
                NavigationUtil.startActivityForResult(this, LoginActivity.class, REQUEST_CODE_DEALDETAIL);
            } else if (resultCode == RESULT_CODE_REDIRECT_SIGNUP) {
                // Signup uses REQUEST_CODE_DEALDETAIL_SIGNUP (600), whose RESULT_OK branch below
                // does the same reload and reopen.
                NavigationUtil.startActivityForResult(this, SignUpActivity.class, REQUEST_CODE_DEALDETAIL_SIGNUP);
            } else if (resultCode == RESULT_OK) {
                // After a login from a deal, the list is cleared and deals are requested again,
                // the drawer switches to the logged-in panel and the detail screen opens once
                // more.
                fragment.initList();
                fragment.requestDeals();
                trackDealList();
                prepareLoguedView();
                NavigationUtil.startActivityForResult(this, DetailedDealActivity.class, REQUEST_CODE_DEALDETAIL);
            }
        } else if (requestCode == REQUEST_CODE_DEALDETAIL_SIGNUP) {
            if (resultCode == RESULT_OK) {
                fragment.initList();
                fragment.requestDeals();
                trackDealList();
                prepareLoguedView();
                NavigationUtil.startActivityForResult(this, DetailedDealActivity.class, REQUEST_CODE_DEALDETAIL);
            }

        } else if (requestCode == REQUEST_CODE_CITYPICKER) {
            // RESULT_OK from the city picker rebuilds the list at once; RESULT_CODE_SAVE_DEFAULT
            // (710) starts a new position lookup, and the list is prepared when updateUserPosition
            // finishes.
            if (resultCode == RESULT_OK) {
                showDealListFragmentWithCallback(new OnReadyCallback() {

                    public void isReady() {
                        fragment.prepareDealViews();
                    }
                });
            } else if (resultCode == RESULT_CODE_SAVE_DEFAULT) {
                updateDeviceLocationInfo();

            }
        }
    }

    /**
     * Sends fixed category, action and label strings; the tracker is set up in onStart.
     */
    public void trackDealList() {
        TemporalPersistenceUtil.trackEvent("Deal List", "Deals", "Listing", "All");
    }

    private LocationClient mLocationClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private Timer updateTimer;

    /**
     * Starts a fresh position lookup; it needs the mLocationRequest built in onConnected.
     */
    public void updateDeviceLocationInfo() {
        Log.i("location", "New Location set");

        // A pending timeout from an earlier lookup is cancelled so it cannot fire gpsTimeout in
        // the middle of this one.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
        }

        // This flag stays true until updateUserPosition refreshes a picked city or parses a server
        // response.
        fragment.waitingForGPS = true;
        // The paginator is reset and the loading animation shown before the lookup, so the list
        // restarts from its first page when updateUserPosition prepares the deal views.
        fragment.resetPaginator();
        fragment.addLoadingAnimation();
        // Fixes go to onLocationChanged, which posts the position and then removes these updates,
        // so each lookup sends at most one fix.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);

        // SetTimeout
        updateTimer = new Timer();
        // If no fix arrives within 10 s, gpsTimeout sends an empty position. java.util.Timer runs
        // its task on its own background thread, so gpsTimeout is posted to the UI thread.
        updateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gpsTimeout();
                    }
                });
            }
        }, 10000);

    }

    /**
     * Swaps the drawer back to the sign-in buttons and clears the stored user data; the Facebook
     * session is closed only when that helper exists.
     */
    private void logout() {
        /* Remove user information on shared preferences */
        findViewById(R.id.leftoption_profile_view).setVisibility(View.GONE);
        findViewById(R.id.leftmenu_buttons_view).setVisibility(View.VISIBLE);

        UserUtils.clearUserPreferences(this);

        // Log out of Facebook if its delegate was created
        if (mFbLoginDelegate != null) {
            mFbLoginDelegate.doLogout();
        }
    }

    DialogFragment registerPopupFragment;

    /**
     * Any dialog already under the tag is removed in the same transaction, so repeated calls leave
     * one register dialog. The transaction is added to the back stack, and the dialog cannot be
     * cancelled with the back key or by touching outside it.
     */
    private void unLoggedView() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("register_dialog_popup");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        registerPopupFragment = new RegisterPopupDialogFragment(this);
        registerPopupFragment.setCancelable(false);
        registerPopupFragment.show(ft, "register_dialog_popup");

    }

    /**
     * Dismisses the register dialog only when one was created here and is currently visible;
     * otherwise it does nothing.
     */
    private void hideRegisterPopup() {
        if (registerPopupFragment != null && registerPopupFragment.isVisible()) {
            registerPopupFragment.dismiss();
        }
    }

    /**
     * Shows the profile panel and hides the sign-in buttons, then reloads the avatar and name and
     * attaches the drawer click handlers. Several flows call it again, and each call replaces the
     * handlers instead of adding more.
     */
    public void prepareLoguedView() {
        findViewById(R.id.leftoption_profile_view).setVisibility(View.VISIBLE);
        findViewById(R.id.leftmenu_buttons_view).setVisibility(View.GONE);
        ImageView avatarView = (ImageView) findViewById(R.id.leftoption_avatar_view);
        // With no stored avatar the image view keeps whatever the layout gives it; otherwise the
        // image is loaded at 205 by 205 pixels and passed through AvatarTransformation.
        if (UserUtils.getUserFieldAvatar(this) != null) {

            Picasso.with(getApplicationContext()).load(UserUtils.getUserFieldAvatar(this)).resize(205, 205).transform(new AvatarTransformation()).into(avatarView);
        }

        findViewById(R.id.btn_leftmenu_myprofile_field).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoEditProfile();
            }
        });

        findViewById(R.id.leftoption_avatar_view).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoProfileView();

            }
        });

        TextView userNameView = (TextView) findViewById(R.id.leftmenu_username_field);
        userNameView.setText(UserUtils.getUserCompleteName(this));

        findViewById(R.id.leftmenu_myvouchers_field).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoMyVouchers();
            }
        });

    }

    /**
     * Set the title for the current fragment with a custom back action
     * 
     * @param layout_resource
     *            the action bar layout
     * @param title
     *            the title to show
     * @param backAction
     *            the listener for the back button
     */
    public void setFragmentTitleCustomBack(int layout_resource, String title, OnClickListener backAction) {
        // The title is set first because setFragmentTitle installs a default back handler that
        // goes home; attaching backAction afterwards replaces it.
        setFragmentTitle(layout_resource, title);

        if (getSupportActionBar().getCustomView().findViewById(R.id.general_backaction_button) != null) {
            getSupportActionBar().getCustomView().findViewById(R.id.general_backaction_button).setOnClickListener(backAction);

        }
    }

    /**
     * initActionBar(layout_resource) installs the given action bar layout, so the drawer and back
     * handlers are attached again on each call. Either button may be missing from a layout, hence
     * the null checks.
     */
    public void setFragmentTitle(int layout_resource, String title) {
        initActionBar(layout_resource);
        if (getSupportActionBar().getCustomView().findViewById(R.id.dashboard_actionbardrawer_button) != null) {
            getSupportActionBar().getCustomView().findViewById(R.id.dashboard_actionbardrawer_button).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } else
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }

        // By default the back button of a page returns to the deal list.
        if (getSupportActionBar().getCustomView().findViewById(R.id.general_backaction_button) != null) {
            getSupportActionBar().getCustomView().findViewById(R.id.general_backaction_button).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onHomeClick(null);

                }
            });

        }
        setSupportTitle(title);
    }

    /**
     * Only the displayed name is refreshed; the avatar stays as it was until prepareLoguedView
     * runs again.
     */
    private void updateUserInfo() {
        TextView userNameView = (TextView) findViewById(R.id.leftmenu_username_field);
        userNameView.setText(UserUtils.getUserCompleteName(this));
    }

    public void gotoEditProfile() {
        NavigationUtil.startActivityForResult(this, EditProfileActivity.class, REQUEST_CODE_PROFILE);
        closeDrawer();
    }

    private void gotoProfileView() {

        NavigationUtil.startActivityForResult(this, ProfileActivity.class, REQUEST_CODE_PROFILE);

        closeDrawer();
    }

    private void gotoMyVouchers() {
        NavigationUtil.startActivity(this, MyVouchersActivity.class);
        closeDrawer();
    }

    public void onSignInClick(View v) {
        NavigationUtil.startActivityForResult(this, LoginActivity.class, REQUEST_CODE_SIGNIN);
        closeDrawer();
    }

    public void onSignUpClick(View v) {
        NavigationUtil.startActivityForResult(this, SignUpActivity.class, REQUEST_CODE_SIGNUP);
        closeDrawer();
    }

    public DealListFragment fragment;

    /**
     * Returning home shows the list layout, builds a new deal list, clears customBackAction so the
     * next back press uses the default behaviour, and closes the drawer.
     */
    public void onHomeClick(View v) {
        setFragmentTitle(R.layout.dashboard_actionbar_layout, "DorreVia");
        showDealListFragmentWithCallback(new OnReadyCallback() {

            public void isReady() {
                fragment.prepareDealViews();
            }
        });
        customBackAction = null;

        closeDrawer();
    }

    /**
     * Neither the action bar title nor customBackAction is changed here, so both stay as the
     * previous page left them.
     */
    public void onHowClick(View v) {
        showFragmentWithArgs(new HowFragment(), new Bundle());
        closeDrawer();
    }


    /**
     * Back from the About page goes to the deal list.
     */
    public void onAboutClick(View v) {
        setFragmentTitle(R.layout.general_backactionbar_layout, "About DorreVia");
        customBackAction = new Runnable() {

            @Override
            public void run() {
                onHomeClick(null);
            }
        };
        showFragmentWithArgs(new AboutFragment(), new Bundle());
        closeDrawer();
    }

    public void onContactUsClick(View v) {
        setFragmentTitle(R.layout.general_backactionbar_layout, "Contact Us");
        showFragmentWithArgs(new ContactFragment(), new Bundle());
        customBackAction = new Runnable() {

            @Override
            public void run() {
                onHomeClick(null);
            }
        };
        closeDrawer();
    }

    public void onRedeemPromoCodeClick(View v) {
        NavigationUtil.startActivity(this, RedeemPromoCodeActivity.class);
        closeDrawer();
    }

    /**
     * Both the action bar back button and the device back key return to About, and a second back
     * from About reaches the deal list.
     */
    public void onPrivacyClick(View v) {
        setFragmentTitleCustomBack(R.layout.general_backactionbar_layout, "Privacy Policy", new OnClickListener() {

            @Override
            public void onClick(View v) {
                onAboutClick(v);
            }
        });
        customBackAction = new Runnable() {

            @Override
            public void run() {
                onAboutClick(null);
            }
        };
        showFragmentWithArgs(new PrivacyPolicyFragment(), new Bundle());
        closeDrawer();
    }

    /**
     * Uses the same back chain as the privacy page: this page, then About, then the deal list.
     */
    public void onTosClick(View v) {
        setFragmentTitleCustomBack(R.layout.general_backactionbar_layout, "Terms of Service", new OnClickListener() {

            @Override
            public void onClick(View v) {
                onAboutClick(v);
            }
        });

        customBackAction = new Runnable() {

            @Override
            public void run() {
                onAboutClick(null);
            }
        };
        showFragmentWithArgs(new TOSFragment(), new Bundle());
        closeDrawer();
    }

    /**
     * Extra key for the alert text of a push, read both from the start intent and from incoming
     * push broadcasts.
     */
    private static String PUSH_KEY_ALERT = "alert";

    /**
     * Each call creates a new DealListFragment and stores it in the shared fragment field, which
     * the result and location callbacks then use. The callback is stored before the transaction so
     * the fragment can find it when it reports that it is ready.
     */
    private void showDealListFragmentWithCallback(OnReadyCallback callback) {
        fragment = new DealListFragment();
        fragment.mOnReadyCallback = callback;
        showFragmentWithArgs(fragment, new Bundle());
        // The logged-in panel is refreshed together with the list when the user is logged in.
        if (UserUtils.isLogued(this)) {
            prepareLoguedView();
        }
    }

    /**
     * Uses the platform FragmentManager, not the support one used for the register dialog, and
     * replaces the content of R.id.content_frame without adding to the back stack; back navigation
     * is handled through customBackAction.
     */
    private void showFragmentWithArgs(android.app.Fragment newFragment, Bundle args) {
        // Set the arguments and start the transaction
        newFragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        // Replace whatever is in the content_frame view with this fragment
        fragmentManager.beginTransaction().replace(R.id.content_frame, newFragment).commit();

    }

    /**
     * Close Menu Drawer
     */
    private void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    /** Opens the Nasdaq page */
    public void gotoNasdaq(View v) {
        String url = "http://www.nasdaq.com/symbol/live";
        launchURL(url);
    }

    /** Opens the Facebook page */
    public void gotoFbProfile(View v) {
        String url = "http://www.facebook.com/ExampleDealsPage";
        launchURL(url);
    }

    /** Opens the Twitter profile */
    public void gotoTtProfile(View v) {
        String url = "http://www.twitter.com/exampledealsinc";
        launchURL(url);
    }

    /** Opens the Google+ profile */
    public void gotoGPlusProfile(View v) {
        String url = "https://plus.google.com/100000000000000000000/posts";
        launchURL(url);
    }

    /**
     * Hands the address to whatever app handles ACTION_VIEW for it, usually a browser.
     */
    private void launchURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Static, so the value is shared by every instance of this activity; null means the back key
     * falls through to the default behaviour.
     */
    public static Runnable customBackAction = null;
    /**
     * Request codes passed when starting other screens; onActivityResult picks its branch by
     * comparing against them.
     */
    public static final int REQUEST_CODE_SIGNIN = 100;
    public static final int REQUEST_CODE_SIGNUP = 200;
    public static final int REQUEST_CODE_PROFILE = 400;
    public static final int REQUEST_CODE_DEALDETAIL = 500;
    public static final int REQUEST_CODE_DEALDETAIL_SIGNUP = 600;
    public static final int REQUEST_CODE_CITYPICKER = 700;

    /**
     * A set customBackAction replaces the default back behaviour completely, so the activity is
     * never finished from a page that installed one.
     */
    @Override
    public void onBackPressed() {
        if (customBackAction != null) {
            Log.i("MainActivity", "popping backstack");
            customBackAction.run();
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    /**
     * When the connection fails, onConnected never runs, so no fixes are requested and no timeout
     * is armed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Runs after connect succeeds: it builds the shared request used again by
     * updateDeviceLocationInfo and starts the first lookup with a 5 second timeout.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("Location", "Connected to google play");
        // Request location updates using static settings
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Fixes are asked for every 5000 ms but may arrive as often as every 1000 ms; the first
        // one ends the lookup in onLocationChanged.
        mLocationRequest.setInterval(5 * 1000); // Update location every five seconds
        mLocationRequest.setFastestInterval(1 * 1000);
        mLocationClient.requestLocationUpdates(mLocationRequest, this);

        // If no fix arrives within 5000 ms, the task below posts gpsTimeout to the UI thread,
        // where it sends an empty position; a fix that arrives first cancels this timer.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gpsTimeout();
                    }
                });
            }
        }, 5000);

    }

    /**
     * Clears the timer field so a fix that arrives later sees null and skips cancelling. Updates
     * are removed before the empty position is sent, so no fix from this lookup can follow it.
     */
    private void gpsTimeout() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        mLocationClient.removeLocationUpdates(this);
        Log.i("timeout", "******************************Location not found");
        updateUserPosition(null);
    }

    /**
     * Nothing happens when the location client disconnects.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * Example: a fix 3 seconds after onConnected cancels the 5 second timer, so gpsTimeout never
     * runs and only this position is sent.
     */
    @Override
    public void onLocationChanged(Location location) {

        // The timer is stopped before posting the position so the timeout cannot send a second,
        // empty position after this one. It is already null when the timeout ran first.
        Log.i("info", "onLocationChanged()");
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        updateUserPosition(location);
        // The last fix is stored after it has been sent and updates are removed afterwards, which
        // ends the lookup until updateDeviceLocationInfo starts a new one.
        mLastLocation = location;
        mLocationClient.removeLocationUpdates(this);

    }

    /**
     * Called from both the fix and the timeout paths with the UI thread's view of the fragment;
     * location is null when the timeout ran.
     */
    public void updateUserPosition(Location location) {
        Log.i("Location", "Updating user position in server");
        // Only the session value "My Location" leads to a server update; any other city, including
        // no stored city, refreshes the list without a request.
        if (!"My Location".equals(UserUtils.getCurrentCityLocationFromSessionData(this))) {
            // A city was picked, so the device position is not sent
            Log.i("Location", "Setting a custom city");
            fragment.prepareDealViews();
            fragment.waitingForGPS = false;

        } else {
            try {
                Log.i("Location", "Setting a custom location");
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // Coordinates are sent as decimal strings, for example latitude 40.5 becomes
                // "40.5"; with no fix both fields are sent as empty strings.
                if (location != null) {

                    params.put("geo_lat", String.valueOf(location.getLatitude()));
                    params.put("geo_long", String.valueOf(location.getLongitude()));

                } else {
                    params.put("geo_lat", "");
                    params.put("geo_long", "");
                }
                LoggerUtils.logParamsFromRequest(params);
                // The device id goes in the query string and the coordinates in the POST body; the
                // handler runs later, when the response arrives.
                client.post(ServerHostUtils.getServerHost() + "api/misc/set-current-position-mobile/?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String content) {
                        try {
                            Log.i("response", content);
                            JSONObject jresponse = new JSONObject(content);
                            // The list is prepared and the listing event recorded only when the
                            // server reports success.
                            if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
                                fragment.prepareDealViews();
                                trackDealList();
                            }

                            // This is cleared once a response arrives, whether or not it
                            // reports success or parses.
                            fragment.waitingForGPS = false;
                        } catch (Exception e) {
                            fragment.waitingForGPS = false;
                            e.printStackTrace();
                        }
                    }

                    // A failed request leaves the list as it was but still ends the wait, so later
                    // flows do not stay blocked by waitingForGPS.
                    @Override
                    public void onFailure(Throwable error, String content) {

                        error.printStackTrace();
                        fragment.waitingForGPS = false;

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
