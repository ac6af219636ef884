/*
 * Main screen, with a navigation drawer whose buttons swap fragments into the content frame, plus
 * the first-run consent flow. onCreate builds the action bar, drawer and buttons and shows the
 * history fragment. It then either shows the terms dialog or, once privacy is acknowledged, runs
 * checkPermissionsGranted. That check is a chain: runtime permissions, then usage access, then a
 * power-save upload and a one-time Walgreens welcome. onRequestPermissionsResult and
 * onActivityResult re-enter the chain when the system screens return. Fragments are cached in
 * fields and reused, and mCurrentId records the shown button so a repeat tap only closes the
 * drawer.
 */
package com.alvonia.insight.pokefit.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.enums.ThreeState;
import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.PokeFitManager;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.gui.fragments.HistoryFragment;
import com.alvonia.insight.pokefit.gui.fragments.ImprintFragment;
import com.alvonia.insight.pokefit.gui.fragments.LegalNotesFragment;
import com.alvonia.insight.pokefit.gui.fragments.PrivacyPolicyFragment;
import com.alvonia.insight.pokefit.gui.fragments.SettingsFragment;
import com.alvonia.insight.pokefit.gui.fragments.TermsFragment;
import com.alvonia.insight.pokefit.utils.NotificationUtils;
import com.alvonia.insight.pokefit.utils.PermissionUtils;
import com.alvonia.insight.pokefit.utils.UsageStatsUtils;
import com.alvonia.insight.pokefit.walgreens.WalgreensFragment;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the usage-access settings screen.
     */
    private final static int USAGE_STATS_REQUEST = 333;

    private DrawerLayout mDrawerLayout;
    private ScrollView navigation_drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mFragmentTitle;
    private FragmentManager mFragmentManager;
    /**
     * Id of the drawer button whose fragment is showing. It stays 0 until a button transaction or
     * setCurrentId sets it, so the first History tap still runs a transaction even though history
     * is already shown.
     */
    private int mCurrentId;

    /**
     * Fragment cache: history is created in onCreate, the rest lazily in onClick, and the same
     * instance is reused on every later visit.
     */
    private HistoryFragment mHistoryFragment;
    private SettingsFragment mSettingsFragment;
    private TermsFragment mTermsFragment;
    private PrivacyPolicyFragment mPrivacyPolicyFragment;
    private LegalNotesFragment mLegalNotesFragment;
    private ImprintFragment mImprintFragment;
    private WalgreensFragment mWalgreensFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragmentTitle = getString(R.string.app_name);
        setTitle(mFragmentTitle);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setFocusableInTouchMode(false);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        navigation_drawer = (ScrollView) findViewById(R.id.navigation_drawer);
        // The custom header view replaces the built-in title, which is turned off on the next
        // line.
        getSupportActionBar().setCustomView(R.layout.actionbar_header);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        setupDrawer();

        mFragmentManager = getSupportFragmentManager();
        // Keeps the drawer indicator in step with the back stack whenever entries are pushed or
        // popped.
        mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                syncActionBarArrowState();
            }
        });

        setupNavButtons();

        mHistoryFragment = new HistoryFragment();
        // Not added to the back stack, so the count stays 0 and the drawer indicator shows at
        // start.
        mFragmentManager.beginTransaction().replace(R.id.content_frame, mHistoryFragment).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Until privacy is acknowledged, the consent dialog comes first; the permission chain
        // starts only from its OK button.
        if (!new AppSettings(this).getAckPrivacy()) {
            //Show disclaimer dialog
            showTerms();
        } else {
            checkPermissionsGranted(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the info notification, such as the one PokeFitApp posts to update the policy.
        NotificationUtils.removeNotification(MainActivity.this, NotificationUtils.NOTIFICATION_ID_INFO);
    }

    private void uploadIfPowerSavingMode() {
        // in power save mode, upload the files on app start
        if (DeviceController.getDeviceInfo(this).PowerSaveMode == ThreeState.Enabled) {
            InsightCore.getUploadManager().uploadFiles(false);
        }
    }

    private void syncActionBarArrowState() {
        int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
        // With no entries the hamburger shows; with any entry the indicator is off, so home acts
        // as up and onOptionsItemSelected pops the stack.
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
    }

    private void setupNavButtons() {
        // Every button gets a click listener; the third argument picks whether its icon is tinted,
        // and the Walgreens icon alone keeps its own colours.
        setupButton(R.id.buttonMenuHistory, R.drawable.navigation_menu_networktest_history, true);
        setupButton(R.id.buttonMenuSettings, R.drawable.navigation_menu_networktest_settings, true);
        // A drawable id of 0 means no icon, because setupButton only loads drawables with ids
        // above 0.
        setupButton(R.id.buttonMenuTerms, 0, true);
        setupButton(R.id.buttonMenuPrivacy, 0, true);
        setupButton(R.id.buttonMenuLegal, 0, true);
        setupButton(R.id.buttonMenuImprint, 0, true);
        setupButton(R.id.buttonMenuFAQ, R.drawable.ic_question_answer_white_48dp, true);
        setupButton(R.id.buttonMenuWalgreens, R.drawable.ic_walgreens, false);
    }

    private void setupButton(int id, int drawableId, boolean changeIconColor) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(this);

        if (drawableId > 0) {
            Drawable drawable = ContextCompat.getDrawable(this, drawableId);

            if (changeIconColor) {
                // SRC_IN paints the drawer colour over the icon's opaque pixels and keeps its
                // transparency, so shapes stay intact.
                drawable.setColorFilter(getResources().getColor(R.color.navigation_drawer_icons), PorterDuff.Mode.SRC_IN);
            }
            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        // The Walgreens button keeps its listener but is removed from layout when the feature is
        // off in settings.
        if (id == R.id.buttonMenuWalgreens) {
            AppSettings appSettings = new AppSettings(this);
            if (appSettings.getWalgreensEnabled() == false) {
                button.setVisibility(View.GONE);
            }
        }
    }

    private void setupDrawer() {
        // Opening the drawer sets the title to mFragmentTitle, and closing it sets the app name;
        // both rebuild the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(mFragmentTitle);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Order matters: home first closes an open drawer, then the toggle opens it while the
        // indicator is on, then home pops the back stack while the indicator is off.
        if (item.getItemId() == android.R.id.home && mDrawerLayout.isDrawerOpen(navigation_drawer)) {
            mDrawerLayout.closeDrawers();
            return true;
        }
        // Activate the navigation drawer toggle
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(navigation_drawer)) {
            mDrawerLayout.closeDrawer(navigation_drawer);
        }
    }

    /**
     * askPermission is passed straight to PermissionUtils: it is true after the terms are accepted
     * and false from onCreate and from the permission result.
     */
    private void checkPermissionsGranted(boolean askPermission) {
        if (PermissionUtils.allPermissionsGranted(this)) {
            if (UsageStatsUtils.usageStatsEnabled(MainActivity.this)) {
                uploadIfPowerSavingMode();

                AppSettings settings = new AppSettings(this);
                // The welcome appears only once, since showWalgreensWelcome stores the shown flag.
                if (settings.getWalgreensEnabled() && !settings.getWalgreensWelcomeMessageShown()) {
                    showWalgreensWelcome();
                }
            } else {
                showUsageAccessSettingsActivity(MainActivity.this);
            }
        } else {
            PermissionUtils.checkAndRequestPermissions(MainActivity.this, askPermission);
        }
    }

    private void showWalgreensWelcome() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.walgreens_dialog_welcome_title);
        builder.setCancelable(true);
        builder.setMessage(Html.fromHtml(getString(R.string.walgreens_dialog_welcome_message)));
        // The listener is empty because an AlertDialog button already dismisses the dialog.
        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // The flag is stored as soon as the dialog is shown, so closing it without tapping OK
        // still counts as shown.
        new AppSettings(this).setWalgreensWelcomeMessageShown(true);
    }

    private synchronized void showTerms() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_terms);
        // Back and outside taps are ignored, so the user must pick Cancel, which finishes the
        // activity, or OK.
        dialog.setCancelable(false);

        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        setupPrivacySpan(textViewContent);

        TextView textViewTerms = (TextView) dialog.findViewById(R.id.textViewTerms);
        setupTermsSpan(textViewTerms);

        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });

        final Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                AppSettings settings = new AppSettings(MainActivity.this);
                // Storing both acknowledgements makes the next onCreate skip this dialog and go
                // straight to the permission chain.
                settings.setAckTerms(true);
                settings.setAckPrivacy(true);

                // enable services
                InsightCore.setConnectivityTestEnabled(true);
                InsightCore.setAppUsageServiceEnabled(true);
                InsightCore.setCoverageMapperServiceEnabled(true);
                InsightCore.setVoiceServiceEnabled(true);
                InsightCore.setTrafficAnalyzerEnabled(true);
                InsightCore.setWifiScanServiceEnabled(true);

                // initialize the PokeFit manager
                PokeFitManager.init(getApplicationContext());

                //Check permissions
                checkPermissionsGranted(true);
            }
        });

        final AppCompatCheckBox checkBoxPrivacy = (AppCompatCheckBox) dialog.findViewById(R.id.checkBoxPrivacy);
        final AppCompatCheckBox checkBoxTerms = (AppCompatCheckBox) dialog.findViewById(R.id.checkBoxTerms);

        checkBoxPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener combines its own new state with the other box, so OK is enabled
                // only while both boxes are checked.
                buttonOk.setEnabled(isChecked && checkBoxTerms.isChecked());
            }
        });

        checkBoxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonOk.setEnabled(isChecked && checkBoxPrivacy.isChecked());
            }
        });

        dialog.show();
    }

    private void setupPrivacySpan(TextView textViewContent) {
        String fullString = textViewContent.getText().toString();
        String privacySpanString = getString(R.string.dialog_terms_privacy_span_string);

        SpannableString ss = new SpannableString(fullString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.menu_privacy_policy);
                builder.setMessage(Html.fromHtml(getString(R.string.privacy_policy)));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        // The span text must occur in the view's text; indexOf would return -1 and setSpan rejects
        // a negative start. Only its first occurrence becomes clickable.
        ss.setSpan(clickableSpan, fullString.indexOf(privacySpanString), fullString.indexOf(privacySpanString) + privacySpanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textViewContent.setText(ss);
        // LinkMovementMethod is what routes taps to the ClickableSpan, and the transparent
        // highlight hides the tap flash.
        textViewContent.setMovementMethod(LinkMovementMethod.getInstance());
        textViewContent.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Same as setupPrivacySpan, but the link opens the terms text.
     */
    private void setupTermsSpan(TextView textViewTerms) {
        String fullString = textViewTerms.getText().toString();
        String termsSpanString = getString(R.string.dialog_terms_span_string);

        SpannableString ss = new SpannableString(fullString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.menu_terms);
                builder.setMessage(Html.fromHtml(getString(R.string.terms)));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        ss.setSpan(clickableSpan, fullString.indexOf(termsSpanString), fullString.indexOf(termsSpanString) + termsSpanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textViewTerms.setText(ss);
        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
        textViewTerms.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from usage-access settings: with access on, the foreground app detector is
        // rebuilt; without it the prompt reappears, until access is given or Cancel finishes the
        // activity.
        if (requestCode == USAGE_STATS_REQUEST) {
            if (UsageStatsUtils.usageStatsEnabled(MainActivity.this)) {
                InsightCore.reInitializeForegroundAppDetector();
            } else {
                showUsageAccessSettingsActivity(this);
            }
        }
    }

    private void showUsageAccessSettingsActivity(Context context) {
        // Guard so the prompt never shows when access is already enabled.
        if (UsageStatsUtils.usageStatsEnabled(context)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.permission_dialog_usage_stats_header);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_dialog_usage_stats_desc);
        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent i = UsageStatsUtils.getUsageAccessSettingsActivity();
                // The result comes back to onActivityResult under USAGE_STATS_REQUEST.
                startActivityForResult(i, USAGE_STATS_REQUEST);
            }
        });
        builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void performFragmentTransaction(Fragment fragment, int id) {
        if (fragment != null) {
            // Clears the whole back stack first, so each drawer navigation starts from an empty
            // stack and the hamburger returns.
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            // The fade exit and reenter transitions are set only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Transition moveTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
                fragment.setExitTransition(moveTransition);
                fragment.setReenterTransition(moveTransition);
            }
            // The replace is not added to the back stack, and commit runs asynchronously.
            transaction.replace(R.id.content_frame, fragment).commit();
            mCurrentId = id;

            if (mDrawerLayout.isDrawerOpen(navigation_drawer)) {
                mDrawerLayout.closeDrawers();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the shown button, or one made while transactions were still pending
        // (executePendingTransactions returns true after running them), only closes the drawer.
        if (v.getId() == mCurrentId || mFragmentManager.executePendingTransactions()) {
            mDrawerLayout.closeDrawers();
            return;
        }
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.buttonMenuHistory:
                if (mHistoryFragment == null) {
                    mHistoryFragment = new HistoryFragment();
                }
                fragment = mHistoryFragment;
                break;
            case R.id.buttonMenuSettings:
                if (mSettingsFragment == null) {
                    mSettingsFragment = new SettingsFragment();
                }
                fragment = mSettingsFragment;
                break;
            case R.id.buttonMenuTerms:
                if (mTermsFragment == null) {
                    mTermsFragment = new TermsFragment();
                }
                fragment = mTermsFragment;
                break;
            case R.id.buttonMenuPrivacy:
                if (mPrivacyPolicyFragment == null) {
                    mPrivacyPolicyFragment = new PrivacyPolicyFragment();
                }
                fragment = mPrivacyPolicyFragment;
                break;
            case R.id.buttonMenuLegal:
                if (mLegalNotesFragment == null) {
                    mLegalNotesFragment = new LegalNotesFragment();
                }
                fragment = mLegalNotesFragment;
                break;
            case R.id.buttonMenuImprint:
                if (mImprintFragment == null) {
                    mImprintFragment = new ImprintFragment();
                }
                fragment = mImprintFragment;
                break;
            case R.id.buttonMenuFAQ:
                // FAQ opens the browser and leaves fragment null, so no transaction runs and
                // mCurrentId keeps its value; an unknown id also ends with null.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fitness-app.example/faq"));
                startActivity(browserIntent);
                closeDrawer();
                break;
            case R.id.buttonMenuWalgreens:
                if (mWalgreensFragment == null) {
                    mWalgreensFragment = new WalgreensFragment();
                }
                fragment = mWalgreensFragment;
                break;
        }

        if (fragment != null) {
            performFragmentTransaction(fragment, v.getId());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Lets other code mark a button as shown, so onClick treats a tap on it as a repeat.
     */
    public void setCurrentId(int id) {
        mCurrentId = id;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // result is granted; [0, -1] sums to -1. An empty result array also sums to 0.
        int grantResultSum = 0;
        boolean showDialogAppSettings = false;

        for (int i = 0; i < grantResults.length; i++) {
            grantResultSum += grantResults[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // After a denial, a false rationale means the system will no longer show its
                // prompt for that permission, and the explanation dialog is told so.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) == false) {
                    showDialogAppSettings = true;
                }
            }
        }

        // All granted goes on with the check sequence: the usage-access prompt, or with access
        // already enabled, the upload and welcome steps.
        if (grantResultSum == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsGranted(false);
        } else {
            PermissionUtils.permissionExplanationDialog(this, showDialogAppSettings);
        }
    }

}
