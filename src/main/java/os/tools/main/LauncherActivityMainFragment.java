/*
 * Hosts three pages (console, script manager and favorites) in an infinite pager and maps pager
 * positions to TypeFragment by ordinal, so FRAG_CLASS, the enum order and the child list must stay
 * in the same order. createPagerFragments builds or recovers the pages. onViewCreated then
 * registers this fragment as the preference listener and as each page's title-visibility listener.
 * setNavigationButtons shows or hides the toolbar's left and right page buttons. Pager events are
 * turned into TypeFragment values for an outer listener and also refresh those buttons.
 */
package os.tools.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.SMFragment$OnTitleVisibilityChangeListener;
import os.tools.console.ConsoleActivity;
import os.tools.filterscript.favoritesActivity;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.widget.infiniteviewpager.InfiniteFragmentMain;

public class LauncherActivityMainFragment extends InfiniteFragmentMain implements SharedPreferences.OnSharedPreferenceChangeListener, SMFragment$OnTitleVisibilityChangeListener {
    /**
     * Page fragments in TypeFragment order, filled by createPagerFragments and walked by
     * onViewCreated and the scroll-state handler.
     */
    List dataList;

    /**
     * Order must match FRAG_CLASS, because values()[position] turns pager indices into these
     * constants.
     */
    public enum TypeFragment {
        CONSOLE,
        SCRIPT_MANAGER,
        FAVORITES
    }

    LauncherActivityMainFragment.OnPageChangeListener listener = null;

    public interface OnPageChangeListener {
        void onPageSelected(TypeFragment type);

        void onPageScrolled(TypeFragment type, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);

    }

    /**
     * Passing null clears both the stored listener and the pager's listener; otherwise a wrapper
     * converts each position to a TypeFragment before forwarding.
     */
    public final void setOnPageChangeListener(LauncherActivityMainFragment.OnPageChangeListener listener) {
        if (listener == null) {
            this.listener = null;
            super.setOnPageChangeListener(null);
        } else {
            this.listener = listener;
            super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    LauncherActivityMainFragment.this.listener.onPageSelected(TypeFragment.values()[position]);
                    // Buttons are hidden when the newly selected page has its toolbar hidden.
                    setNavigationButtons(!(((SMFragment) getActiveFragment())).getToolbarVisibility());
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    LauncherActivityMainFragment.this.listener.onPageScrolled(TypeFragment.values()[position], positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    LauncherActivityMainFragment.this.listener.onPageScrollStateChanged(state);
                    // State 0 is the idle state. While dragging or settling, the buttons are
                    // hidden if any page has its toolbar hidden, since more than one page can be
                    // on screen.
                    if (state == 0) {
                        setNavigationButtons(!(((SMFragment) getActiveFragment())).getToolbarVisibility());
                    } else {
                        boolean b = false;
                        for (Fragment f : (List<Fragment>) dataList)
                            if (!((SMFragment) f).getToolbarVisibility())
                                b = true;
                        setNavigationButtons(b);
                    }
                }
            });
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the removal in onDestroyView, so each created view holds one registration.
        Preferences.addPreferencesChangeListener(this);
        // Relies on dataList having been filled by createPagerFragments before this point.
        for (Fragment f : (List<Fragment>) dataList)
            ((SMFragment) f).setOnTitleVisibilityChangeListener(this);
        this.setNavigationButtons(Preferences.hideNavigationButtons());

    }

    /**
     * The preference overrides the caller: the buttons are hidden if either the caller asks or
     * hidenavigationbuttons is set. When hidden, the click listener is also set to null.
     */
    final void setNavigationButtons(boolean hide) {
        hide |= Preferences.hideNavigationButtons();
        setNavigationListenen(!hide ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps around: from CONSOLE (0), prev is (0-1+3)%3 = 2, FAVORITES; from FAVORITES
                // (2), next is (2+1)%3 = 0, CONSOLE.
                TypeFragment prev = TypeFragment.values()[(getActiveTypeFragment().ordinal() - 1 + TypeFragment.values().length) % TypeFragment.values().length];
                TypeFragment next = TypeFragment.values()[(getActiveTypeFragment().ordinal() + 1) % TypeFragment.values().length];
                switch (view.getId()) {
                    case R.id.toolbar_left_btn:
                        launcherActivityReal.switchTo(getActivity(), prev, true);
                        break;
                    case R.id.toolbar_rigth_btn:
                        launcherActivityReal.switchTo(getActivity(), next, true);
                        break;
                    default:
                        throw new RuntimeException("UX");
                }
            }
        } : null);
        // getView must already return the created view, or the lookups below fail.
        View v = getView();
        for (int id : new int[]{R.id.toolbar_left, R.id.toolbar_rigth})
            v.findViewById(id).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Preferences.removePreferencesChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the navigation-button key changes the buttons, but every change is forwarded to all
        // three pages.
        if (key.equals("hidenavigationbuttons")) {
            setNavigationButtons(!(((SMFragment) getActiveFragment())).getToolbarVisibility());
        }
        for (LauncherActivityMainFragment.TypeFragment tf : LauncherActivityMainFragment.TypeFragment.values())
            ((SMFragment) get(tf)).onSharedPreferenceChanged(sharedPreferences, key);
    }

    private static Class FRAG_CLASS[] = {ConsoleActivity.class, scriptManagerActivity.class, favoritesActivity.class};

    @Override
    protected List createPagerFragments(FragmentManager manager, Bundle savedInstanceState) {
        // Empties and drops any list from an earlier call before building a new one.
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
        dataList = new ArrayList(FRAG_CLASS.length);
        // On a fresh start each class is built by its no-argument constructor. On restore, the
        // manager's existing fragments are reused, and exactly one instance of each class must be
        // found; none or a duplicate throws.
        if (savedInstanceState == null) {
            for (int i = 0; i < FRAG_CLASS.length; i++) {
                try {
                    dataList.add((Fragment) FRAG_CLASS[i].newInstance());
                } catch (Exception e) {
                    throw new RuntimeException("UX", e);
                }
            }
        } else {
            for (int i = 0; i < FRAG_CLASS.length; i++) {
                Fragment f = null;
                for (Fragment sf : manager.getFragments()) {
                    if (FRAG_CLASS[i].isInstance(sf)) {
                        if (f == null)
                            f = sf;
                        else
                            throw new RuntimeException("UX" + f.toString());
                    }
                }
                if (f == null)
                    throw new RuntimeException("UX");
                dataList.add(f);
            }
        }
        return dataList;
    }

    /**
     * FAVORITES when the view-favorites preference is set, else SCRIPT_MANAGER.
     */
    public static TypeFragment getDefaulFragment() {
        return Preferences.getViewFavorites(SManagerApp.getContext()) ? TypeFragment.FAVORITES : TypeFragment.SCRIPT_MANAGER;
    }

    /**
     * Asks each page whether it handles the intent. Returns the matching page's TypeFragment, or
     * null if none matches, and throws if two pages accept it.
     */
    public TypeFragment getParser(Intent intent) {
        TypeFragment ret = null;
        int id = 0;
        for (Fragment f : (List<Fragment>) dataList) {
            if (((SMFragment) f).parseIntent(intent)) {
                if (ret != null)
                    throw new RuntimeException("unexpected " + ret + " " + intent);
                ret = TypeFragment.values()[id];
            }
            id++;
        }
        return ret;
    }

    /**
     * Indexes the pager's child list by ordinal, which relies on the same ordering as FRAG_CLASS.
     */
    public Fragment get(TypeFragment type) {
        return (Fragment) getChilds().get(type.ordinal());
    }

    public Fragment getActiveFragment() {
        return (Fragment) getChilds().get(getCurrentItem());
    }

    public TypeFragment getActiveTypeFragment() {
        return TypeFragment.values()[getCurrentItem()];
    }

    public void setCurrentItem(TypeFragment type, boolean smooth) {
        super.setCurrentItem(type.ordinal(), smooth);
    }

    /**
     * Paging is blocked for tab 0 and whenever the active page's allowLeave returns false.
     */
    @Override
    public boolean disablePagingFor(int tab) {
        return tab == 0 || (!(((SMFragment) getActiveFragment()).allowLeave()));
    }

    @Override
    public void onTitleVisibilityChange(SMFragment smFragment, boolean shown) {
        // The reporting page and its shown flag are ignored; the buttons follow the active page's
        // toolbar visibility.
        setNavigationButtons(!(((SMFragment) getActiveFragment())).getToolbarVisibility());
    }
}
