/*
 * ViewPager adapter for three fixed tabs, EQ, surround and Dialog Plus, whose page views are held
 * by ProStudioSpeakerSoundModeFragment instead of being created here. instantiateItem resets a
 * page's translation, scale and alpha and makes it visible; destroyItem applies the same reset but
 * only hides the page, so the views are reused. The tab strip reads titles and colours through
 * TextTabProvider, and setPrimaryItem tells the fragment which tab is current. No pager state is
 * saved or restored.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip.TextTabProvider;

class ProStudioPagerAdapter extends PagerAdapter implements TextTabProvider {
	final ProStudioSpeakerSoundModeFragment fragment;

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.destroyItem] " + position);

		View view = (View) object;

		// The view stays in the container and is only hidden, so instantiateItem can show it
		// again.
		if (view != null) {
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
			view.setAlpha(1);
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getCount() {
		// Fixed at three, matching positions 0 to 2 in the other methods.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions outside 0 to 2 get an empty title.
		String retVal = "";

		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.getPageTitle]");

		if (position == 0) {
			retVal = fragment.getHostContext().getResources()
					.getString(R.string.eq);
		} else if (position == 1) {
			retVal = fragment.getHostContext().getResources()
					.getString(R.string.surround);
		} else if (position == 2) {
			retVal = fragment.getHostContext().getResources()
					.getString(R.string.dialog_plus);
		}

		return retVal;
	}

	@Override
	public int getPageTitleColor(int position, boolean activated) {
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.getPageTitleColor]");
		// Both colours are ARGB with full alpha: the activated tab gets 0xFFF7920C, and every
		// other tab gets opaque white.
		int retVal = 0x0;

		if (activated)
			retVal = 0xFFF7920C;
		else
			retVal = 0xFFFFFFFF;

		return retVal;
	}

	@Override
	public float getPageWidth(int position) {
		// Each page fills the whole pager width.
		float retVal = 1F;

		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.getPageWidth]");

		return retVal;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.instantiateItem] " + position);
		View view = null;

		// Any position other than 1 or 2 falls back to the EQ page.
		if (position == 2) {
			view = fragment.dialogPlusTabPage;
		} else if (position == 1) {
			view = fragment.surroundTabPage;
		} else {
			view = fragment.eqTabPage;
		}

		if (view != null) {
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
			view.setAlpha(1);
			view.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		boolean retval = false;
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.isViewFromObject]");

		// The identity test works because instantiateItem returns the page view itself as the key.
		retval = (view == object);

		return retval;
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader c) {
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.restoreState]");
	}

	@Override
	public Parcelable saveState() {

		// Returning null means nothing is saved, matching the empty restoreState.
		Parcelable retVal = null;

		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.saveState]");

		return retVal;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment",
				"[ViewPagerAdapter.setPrimaryItem] " + position);

		// Positions map to tabs as in getPageTitle: 0 is EQ, 1 is surround and 2 is Dialog Plus.
		if (position == 0)
			fragment.selectEqTab(false);
		else if (position == 1)
			fragment.selectSurroundTab(false);
		else if (position == 2)
			fragment.selectDialogPlusTab(false);
	}

	ProStudioPagerAdapter(ProStudioSpeakerSoundModeFragment paramProStudioSpeakerSoundModeFragment) {
		super();
		fragment = paramProStudioSpeakerSoundModeFragment;
	}
}
