/*
 * Records the fragment tag for each page position while that page is instantiated, so the fragment
 * at a position can be found by its tag.
 */
package com.norvovik.edym;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

/** Remembers the tags of the fragments of instantiated pages. */
abstract class TagPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
    final SparseArray<String> fragmentTags = new SparseArray<String>();

    TagPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentTags.put(position, fragment.getTag());
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the base destroys the page, so the map holds only live positions.
        fragmentTags.remove(position);
        super.destroyItem(container, position, object);
    }
}
