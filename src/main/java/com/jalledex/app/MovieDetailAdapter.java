package com.jalledex.app;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

	/**
	 * Pager adapter that keeps references to the fragments it created or restored, keyed by
	 * position, so the activity can reach live pages without creating them.
	 */
	public class MovieDetailAdapter extends FragmentStatePagerAdapter {
		public final String TAG = this.getClass().getSimpleName();
		private static final boolean DEBUG = false;
		final int count;
	
		private SparseArray<DetailsFragment> mPageReferenceMap = new SparseArray<DetailsFragment>(0);
		Cursor mCursor;
		
		public MovieDetailAdapter(FragmentManager fm, Cursor cursor) {
			super(fm);
			mCursor = cursor;
			// The count is read once, so the cursor must not change size during the adapter's
			// lifetime; a new cursor needs a new adapter.
			count = mCursor.getCount();

		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			DetailsFragment myFragment = DetailsFragment.newInstance(position, mCursor);
	        mPageReferenceMap.put(position, myFragment);
			return myFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored from saved state are handed back without getItem, so they are kept here.
			DetailsFragment myFragment = (DetailsFragment) super.instantiateItem(container, position);
			mPageReferenceMap.put(position, myFragment);
			return myFragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
	        // Destroyed pages are dropped from the map so that getFragment returns null for them
	        // rather than a stale fragment.
	        mPageReferenceMap.remove(position);
		}
	    public DetailsFragment getFragment(int position) {
	        return mPageReferenceMap.get(position);
	    }

		@Override
		protected void finalize() throws Throwable {
	        mPageReferenceMap.clear();
			super.finalize();
		}		
	}
