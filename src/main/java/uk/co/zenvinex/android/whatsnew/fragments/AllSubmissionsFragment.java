/*
 * Lists submissions from SubmissionRepository, leaving out those whose userId equals the current
 * profile's id, and shows a "no all submissions" string as the empty-state text. resetViews
 * overrides the SubmissionsFragment hook: it filters into a new list and hands that list to
 * setSubmissions. View lookups go through this class's own viewCache, which is emptied when the
 * view is destroyed.
 */
package uk.co.zenvinex.android.whatsnew.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;

/**
 * <code>AllSubmissionsFragment</code> class extends the
 * <code>SubmissionsFragment</code>. <code>AllSubmissionsFragment</code> lists the
 * <code>SubmissionRequest</code>s that were not made by the current user.
 */

public final class AllSubmissionsFragment extends SubmissionsFragment {
    /**
     * Views found by findViewCached, keyed by id; emptied in onDestroyView.
     */
    private HashMap viewCache;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        TextView emptyStateLabel = (TextView)this.findViewCached(ResourceIds.ViewId.emptyStateLabel);
        // Throws if the layout has no emptyStateLabel view.
        Intrinsics.checkExpressionValueIsNotNull(emptyStateLabel, "emptyStateLabel");
        emptyStateLabel.setText((CharSequence)this.getString(uk.co.zenvinex.android.whatsnew.R.string.no_all_submissions));
    }

    /**
     * Example: with current user id 4 and submissions from users 4, 9 and 4, only the one from 9
     * is kept. With no profile, userId is null and every submission is kept.
     */
    @Override
    public void resetViews() {
        UserModel user = ProfileRepository.INSTANCE.getCurrentProfile();
        Integer userId = user != null ? user.getId() : null;
        List submissions = SubmissionRepository.INSTANCE.getSubmissions();
        Collection filtered = (Collection)(new ArrayList());
        Iterator iterator = submissions.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            SubmissionRequest submission = (SubmissionRequest)element;
            boolean keep = true;
            // A submission whose userId is null never equals a non-null userId, so it is kept.
            if (userId != null && Intrinsics.areEqual(submission.getUserId(), userId)) {
                keep = false;
            }

            if (keep) {
                filtered.add(element);
            }
        }

        // The filtered list is a new ArrayList, so the repository's list is not modified.
        this.setSubmissions((List)filtered);
    }

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Overrides the superclass lookup so that every cached view comes from this fragment's
     * viewCache.
     */
    @Override
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            // Before onCreateView or after onDestroyView there is no root view, and nothing is
            // cached.
            if (rootView == null) {
                return null;
            }

            View found = rootView.findViewById(id);
            view = found;
            this.viewCache.put(id, found);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called after super so that views from the destroyed layout are dropped before a new one
        // is created.
        this.clearViewCache();
    }
}
