/*
 * Feeds a ViewPager with three pre-built frames owned by ConsoleService, moving each frame between
 * the pager and the popup_content layout. instantiateItem takes a frame out of popup_content,
 * resets its transform and shows it in the pager. destroyItem does the reverse and leaves the
 * frame hidden in popup_content. Titles and title colors come from string resources and
 * ConsoleState flags. setPrimaryItem either closes a secondary panel or shows the chosen tab,
 * depending on panelState.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip;

class ConsoleViewPagerAdapter extends PagerAdapter
        implements PagerSlidingTabStrip.TextTabProvider {

    final ConsoleService service;

    ConsoleViewPagerAdapter(ConsoleService service) {
        this.service = service;
    }

    @Override
    public int getCount() {
        // Any count above 3 would map extra positions to pagerOneFrame and give them an empty title.
        return service.pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.destroyItem] " + position);

        // The object is the frame that instantiateItem returned, so it can be removed from the
        // pager as a view.
        View view = (View) object;
        ((ViewPager) container).removeView(view);

        // Give the page back to the popup content layout, hidden
        FrameLayout lr = (FrameLayout) service.rootLayout.findViewById(R.id.popup_content);

        // Resets any translation, scale or alpha left by page transitions. INVISIBLE keeps the
        // frame laid out in popup_content but not drawn.
        if (view != null) {
            view.setTranslationX(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            view.setAlpha(1.0f);
            view.setVisibility(View.INVISIBLE);
        }

        // bringToFront reorders the pager within its own parent so that it is drawn after its
        // siblings.
        if (lr != null) {
            lr.addView(view);
            ((ViewPager) container).bringToFront();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;

        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.instantiateItem] " + position);

        // Position 0, and any position other than 1 or 2, maps to pagerOneFrame.
        if (position == 2) {
            view = service.pagerThreeFrame;
        } else if (position == 1) {
            view = service.pagerTwoFrame;
        } else {
            view = service.pagerOneFrame;
        }

        // A View can have only one parent, so the frame must leave popup_content before
        // ViewPager.addView, or addView throws IllegalStateException.
        FrameLayout lr = (FrameLayout) service.rootLayout.findViewById(R.id.popup_content);
        if (lr != null) {
            lr.removeView(view);
        }

        // Undoes the hidden, reset state that destroyItem left and makes the frame visible in the
        // pager.
        if (view != null) {
            view.setTranslationX(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            view.setAlpha(1.0f);
            view.setVisibility(View.VISIBLE);
        }

        ((ViewPager) container).addView(view);
        // Returning the view itself as the page key is what lets isViewFromObject use a plain
        // identity check.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.isViewFromObject]");
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.saveState]");
        // Returning null keeps no adapter state across save and restore; restoreState ignores its
        // input to match.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.restoreState]");
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.getPageTitle]");
        if (position == 0) {
            return service.getString(R.string.speaker);
        } else if (position == 1) {
            return service.getString(R.string.crystal_voice);
        } else if (position == 2) {
            return service.getString(R.string.megaphone);
        } else {
            return "";
        }
    }

    @Override
    public int getPageTitleColor(int position, boolean selected) {
        // Colors are ARGB. An alpha of 0x59 (89 of 255) dims a title to about 35% opacity, and
        // 0xFF is fully opaque. Positions outside 0–2 return 0, which is fully transparent.
        int color = 0;
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.getPageTitleColor]");

        if (position == 0) {
            if (selected) {
                // A selected speaker title is dimmed only with a speaker switch and sbxEnabled
                // false. For example, switch present and sbx off gives 0x59F7920C.
                color = (DeviceControl.hasSpeakerSwitch() && !ConsoleState
                        .sbxEnabled) ? 0x59F7920C : 0xFFF7920C;
            } else {
                // Without a speaker switch an unselected title is always full white. With a
                // switch, the white dims when sbxEnabled is false.
                color = DeviceControl.hasSpeakerSwitch() ? ((ConsoleState.sbxEnabled) ? 0xFFFFFFFF : 0x59FFFFFF)
                        : 0xFFFFFFFF;
            }
        } else if (position == 1) {
            if (selected) {
                // Tab 1 follows the same scheme, keyed on the mic switch and voiceFocusEnabled.
                color = (DeviceControl.hasMicSwitch() && !ConsoleState
                        .voiceFocusEnabled) ? 0x59F7920C : 0xFFF7920C;
            } else {
                color = DeviceControl.hasMicSwitch() ? ((!ConsoleState.voiceFocusEnabled) ? 0x59FFFFFF : 0xFFFFFFFF)
                        : 0xFFFFFFFF;
            }
        } else if (position == 2) {
            if (selected) {
                // Tab 2 has no hardware-switch check; its title dims whenever megaphoneEnabled is
                // false, selected or not.
                color = (!ConsoleState.megaphoneEnabled) ? 0x59F7920C : 0xFFF7920C;
            } else {
                color = !ConsoleState.megaphoneEnabled ? 0x59FFFFFF : 0xFFFFFFFF;
            }
        }

        return color;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.setPrimaryItem] " + position);

        // Moving to a different tab while a secondary panel is open (panelState above 0) closes
        // that panel first.
        if ((service.panelState > 0) && (position != service.currentTab)) {
            service.hideSecondaryPanel();
        }

        // panelState is read again after hideSecondaryPanel may have changed it. Inside this
        // branch the argument passed to each showTab call is always false.
        if (service.panelState == 0) {
            if (position == 0) {
                service.showTabZero(service.panelState > 0);
            } else if (position == 1) {
                service.showTabOne(service.panelState > 0);
            } else if (position == 2) {
                service.showTabTwo(service.panelState > 0);
            }
        }
    }

    @Override
    public float getPageWidth(int position) {
        SbxLog.logVerbose("SbxConsole.ConsoleService",
                "[ViewPagerAdapter.getPageWidth]");
        // Each page fills the full width of the pager.
        return 1.0f;
    }
}
