/*
 * Shows a framework PreferenceScreen inside a support-library Fragment. onCreate builds a
 * PreferenceManager through its hidden constructor, and onCreateView supplies a plain ListView.
 * The screen is bound to that list once both exist. Subclasses call addPreferencesFromResource
 * after onCreate. The inflated screen becomes the manager's screen and is bound at once if the
 * view is already up, otherwise in onActivityCreated.
 */
package jp.co.welnono.ulizaplayer.android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows a framework PreferenceScreen in a ListView, as the
 * framework's PreferenceFragment does for framework fragments. PreferenceManager keeps the
 * members this needs out of the public API, so they are reached by reflection.
 */
public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            // getActivity() is available by onCreate. findPreference and invoke both depend on
            // this field being set here.
            mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager is not available", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mList = new ListView(inflater.getContext());
        // The view is built in code, so no layout resource is needed, and the list fills the whole
        // frame.
        mList.setId(android.R.id.list);
        root.addView(mList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // Dropping the list stops bindPreferences from binding to a view that is gone, until
        // onCreateView makes a new one.
        mList = null;
        super.onDestroyView();
    }

    /**
     * Call this only after onCreate, since it works through mPreferenceManager. It inflates the
     * XML with the current screen as root, makes the result the manager's screen, then binds it if
     * the list exists.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    public Preference findPreference(CharSequence key) {
        // Returns null before onCreate has built the manager.
        return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
    }

    /**
     * Both onActivityCreated and addPreferencesFromResource call this, so whichever of the screen
     * and the list arrives second triggers the bind. Until both exist it does nothing.
     */
    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null) {
            screen.bind(mList);
        }
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException. An exception thrown inside the
     * called method therefore also surfaces as IllegalStateException.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager." + name + " is not available", e);
        }
    }
}
