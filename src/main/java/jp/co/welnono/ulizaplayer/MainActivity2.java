package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.loader.RemoteEnvLoader;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuItem;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * The launcher: a side menu of the app's screens, shown one at a time in the content area.
 */
public class MainActivity2 extends AppCompatActivity implements AlertDialogControlInterface {

    private static final String TAG = MainActivity2.class.getSimpleName();

    private static final int LOADER_ID_REMOTE_ENV_LOADER = 1;
    private static final String TAG_CONTENT_FRAGMENT = "tag_content_fragment";
    private static final String STATE_MENU_POSITION = "menu_position";

    /** Side-menu URL of the Settings screen. */
    public static final String MENU_URL_SETTINGS = "menu:settings";
    /** Side-menu URL of the downloaded-movies list. */
    public static final String MENU_URL_MOVIE_LIST = "menu:movielist";
    /** The launch URI that MovieActivity hands on with the private download action. */
    private static final String KEY_DOWNLOAD_DATA = "download_data";

    private DrawerLayout mDrawerLayout;
    private ListView mSideMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private final List<SidemenuItem> mMenuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        if (Log.FILE_OUTPUT == 1 && BuildConfig.DEBUG && !TextUtils.isEmpty(RemoteEnv.getLogUploadUrl())) {
            Log.enableFileOut(true);
        }
        super.onCreate(savedInstanceState);
        setRequestedOrientation(RemoteEnv.getAppFixedOrientation());
        setContentView(R.layout.activity_main2);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorUtil.getColor(RemoteEnv.APPLICATION_THEME_COLOR,
                    ContextCompat.getColor(this, R.color.application_theme))));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mSideMenu = (ListView) findViewById(R.id.side_menu);
        mSideMenu.setBackgroundColor(ColorUtil.getColor(RemoteEnv.SIDEMENU_BACKGROUND_COLOR,
                ContextCompat.getColor(this, R.color.side_menu_background)));
        createSideMenu();
        mSideMenu.setAdapter(new SidemenuAdapter(this, mMenuItems));
        mSideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenuItem(position);
            }
        });

        if (savedInstanceState == null) {
            // the first screen shows once the remote environment is loaded
            if (!RemoteEnv.isStreamingOnly()) {
                // resumes the downloads left unfinished, or marks them failed
                DownloadService.startDownload(this, null, null);
            }
            handleIntent(getIntent());
        } else {
            int position = savedInstanceState.getInt(STATE_MENU_POSITION, 0);
            if (position >= 0 && position < mMenuItems.size()) {
                mSideMenu.setItemChecked(position, true);
                setTitle(mMenuItems.get(position).getTitle());
            }
        }

        getSupportLoaderManager().initLoader(LOADER_ID_REMOTE_ENV_LOADER, null, mRemoteEnvLoaderCb);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A download link, given as the data of an explicit intent or as the extra of the private
     * download action.
     */
    private void handleIntent(Intent intent) {
        if (intent.getAction() != null
                && intent.getAction().equals(ResourceUtils.getString(this, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION"))) {
            showLoginPage();
            return;
        }
        Uri uri = intent.getData();
        if (intent.getAction() != null
                && intent.getAction().equals(ResourceUtils.getString(this, "ulizaplayer.intent.ACTION_ATTEMPT_DOWNLOAD"))) {
            uri = intent.getParcelableExtra(KEY_DOWNLOAD_DATA);
        }
        AppStartParam param = AppStartParam.fromUri(uri);
        if (param == null || param.getMode() != AppStartParam.Mode.DOWNLOAD) {
            return;
        }
        Log.enter(TAG, "handleIntent", "download=" + uri);
        // a player still open behind this screen closes
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MoviePlayerFragment.ACTION_FROM_MAIN_ACTIVITY,
                new Uri.Builder().scheme(MoviePlayerFragment.SCHEME_FROM_MAIN_ACTIVITY).path(MoviePlayerFragment.PATH_FROM_MAIN_ACTIVITY)
                        .appendQueryParameter(MoviePlayerFragment.KEY_ACTION_FROM_MAIN_ACTIVITY, MoviePlayerFragment.ACTION_CLOSE_PLAYER).build()));
        if (!TextUtils.isEmpty(param.getSid())) {
            WebApiHelper.restoreSessionIdInCookie(this, param.getSid());
        }
        if (TextUtils.isEmpty(param.getWvstreamid()) || TextUtils.isEmpty(param.getAssetPath())) {
            Log.d(TAG, "Failed to start download due to illegal params: " + uri);
            return;
        }
        try {
            if (DownloadService.startDownload(this, param.getWvstreamid(), param.getAssetPath())) {
                selectMenuUrl(MENU_URL_MOVIE_LIST);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to start download", e);
        }
    }

    /**
     * The login page, in the web screen, to renew the session.
     */
    private void showLoginPage() {
        Log.enter(TAG, "showLoginPage", "");
        mSideMenu.clearChoices();
        setTitle(R.string.app_name);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new BrowserFragment(), TAG_CONTENT_FRAGMENT)
                .commit();
    }

    private void createSideMenu() {
        if (!TextUtils.isEmpty(RemoteEnv.getHomePageUrl())) {
            mMenuItems.add(new SidemenuItem.Builder()
                    .setDisplayName(getString(R.string.menu_home))
                    .setTitle(getString(R.string.app_name))
                    .setThumbnailAlias("ic_menu_view")
                    .setUrl(RemoteEnv.getHomePageUrl())
                    .create());
        }
        if (!RemoteEnv.isStreamingOnly()) {
            mMenuItems.add(new SidemenuItem.Builder()
                    .setDisplayName(getString(R.string.menu_movie_list))
                    .setTitle(getString(R.string.menu_movie_list))
                    .setThumbnailAlias("ic_menu_save")
                    .setUrl(MENU_URL_MOVIE_LIST)
                    .create());
        }
        mMenuItems.add(new SidemenuItem.Builder()
                .setDisplayName(getString(R.string.menu_settings))
                .setTitle(getString(R.string.menu_settings))
                .setThumbnailAlias("ic_menu_preferences")
                .setUrl(MENU_URL_SETTINGS)
                .create());
    }

    /**
     * Shows the screen of that side-menu entry.
     */
    void selectMenuItem(int position) {
        SidemenuItem item = mMenuItems.get(position);
        Log.enter(TAG, "selectMenuItem", "url=" + item.getUrl());
        Fragment fragment = createFragment(item);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, TAG_CONTENT_FRAGMENT)
                    .commit();
        }
        mSideMenu.setItemChecked(position, true);
        setTitle(item.getTitle());
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private void selectMenuUrl(String url) {
        for (int i = 0; i < mMenuItems.size(); i++) {
            if (mMenuItems.get(i).getUrl().equals(url)) {
                selectMenuItem(i);
            }
        }
    }

    private Fragment createFragment(SidemenuItem item) {
        if (MENU_URL_SETTINGS.equals(item.getUrl())) {
            return new SettingsFragment();
        } else if (MENU_URL_MOVIE_LIST.equals(item.getUrl())) {
            return new MovieListFragment();
        }
        // a page of the service
        Bundle args = new Bundle();
        args.putString(BrowserFragment.ARG_URL, item.getUrl());
        Fragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MENU_POSITION, mSideMenu.getCheckedItemPosition());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT_FRAGMENT);
        if (fragment instanceof BackActionInterface && ((BackActionInterface) fragment).canBack()) {
            ((BackActionInterface) fragment).doBack();
            return;
        }
        super.onBackPressed();
    }

    private final LoaderManager.LoaderCallbacks<RemoteEnvLoader.Result> mRemoteEnvLoaderCb =
            new LoaderManager.LoaderCallbacks<RemoteEnvLoader.Result>() {
        @Override
        public Loader<RemoteEnvLoader.Result> onCreateLoader(int id, Bundle args) {
            return new RemoteEnvLoader(getApplicationContext(), RemoteEnv.getEnvironmentApi());
        }

        @Override
        public void onLoadFinished(Loader<RemoteEnvLoader.Result> loader, RemoteEnvLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "result=" + result);
            // the remote environment may give other pages
            int checked = mSideMenu.getCheckedItemPosition();
            mMenuItems.clear();
            createSideMenu();
            ((SidemenuAdapter) mSideMenu.getAdapter()).notifyDataSetChanged();
            // a screen chosen just before, whose transaction is still pending, counts as shown
            getSupportFragmentManager().executePendingTransactions();
            if (result.status == RemoteEnvLoader.STATUS_UNAUTHORIZED) {
                showLoginPage();
            } else if (getSupportFragmentManager().findFragmentByTag(TAG_CONTENT_FRAGMENT) == null) {
                selectMenuItem(0);
            } else if (checked != ListView.INVALID_POSITION) {
                mSideMenu.setItemChecked(checked, true);
            }
        }

        @Override
        public void onLoaderReset(Loader<RemoteEnvLoader.Result> loader) {
        }
    };

    /**
     * Rows of the side menu, coloured by RemoteEnv's SideMenu keys; the checked row has its own
     * colours.
     */
    private static class SidemenuAdapter extends ArrayAdapter<SidemenuItem> {

        SidemenuAdapter(Context context, List<SidemenuItem> items) {
            super(context, R.layout.sidemenu_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.sidemenu_item, parent, false);
            SidemenuItem item = getItem(position);
            boolean checked = ((ListView) parent).isItemChecked(position);
            Context context = getContext();

            view.setBackgroundColor(checked
                    ? color(RemoteEnv.SIDEMENU_BACKGROUND_COLOR_CHECKED, R.color.side_menu_background_checked)
                    : color(RemoteEnv.SIDEMENU_BACKGROUND_COLOR, R.color.side_menu_background));

            TextView name = (TextView) view.findViewById(R.id.sidemenu_name);
            name.setText(item.getDisplayName());
            name.setTextColor(checked
                    ? color(RemoteEnv.SIDEMENU_TITLE_COLOR_CHECKED, R.color.side_menu_title_checked)
                    : color(RemoteEnv.SIDEMENU_TITLE_COLOR, R.color.side_menu_title));

            ImageView thumbnail = (ImageView) view.findViewById(R.id.sidemenu_thumbnail);
            int icon = context.getResources().getIdentifier(item.getThumbnailAlias(), "drawable", "android");
            thumbnail.setImageResource(icon);
            thumbnail.setColorFilter(checked
                    ? color(RemoteEnv.SIDEMENU_THUMB_COLOR_CHECKED, R.color.side_menu_thumb_checked)
                    : color(RemoteEnv.SIDEMENU_THUMB_COLOR, R.color.side_menu_thumb),
                    PorterDuff.Mode.SRC_IN);
            return view;
        }

        /** The colour the remote environment gives under key, else the resource. */
        private int color(String key, int defaultColor) {
            return ColorUtil.getColor(key, ContextCompat.getColor(getContext(), defaultColor));
        }
    }
}
