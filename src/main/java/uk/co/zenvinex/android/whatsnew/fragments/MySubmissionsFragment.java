/*
 * Lists only those submissions from SubmissionRepository whose userId equals the current profile's
 * id, and shows a "no my submissions" string as the empty-state text. resetViews overrides the
 * SubmissionsFragment hook: it filters into a new list and passes that list to setSubmissions.
 * View lookups use this class's own viewCache, which is emptied in onDestroyView.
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

public final class MySubmissionsFragment extends SubmissionsFragment {
    /**
     * Views found by findViewCached, keyed by id.
     */
    private HashMap viewCache;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        TextView emptyStateLabel = (TextView)this.findViewCached(ResourceIds.ViewId.emptyStateLabel);
        // Throws if the layout has no emptyStateLabel view.
        Intrinsics.checkExpressionValueIsNotNull(emptyStateLabel, "emptyStateLabel");
        emptyStateLabel.setText((CharSequence)this.getString(uk.co.zenvinex.android.whatsnew.R.string.no_my_submissions));
    }

    /**
     * Example: with current user id 4 and submissions from users 4, 9 and 4, both entries from
     * user 4 are kept.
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
            // keep starts false, so when there is no current profile nothing matches and the list
            // passed on is empty.
            boolean keep = false;
            if (userId != null && Intrinsics.areEqual(submission.getUserId(), userId)) {
                keep = true;
            }

            if (keep) {
                filtered.add(element);
            }
        }

        // The list passed on is a new ArrayList; the repository's list is not modified.
        this.setSubmissions((List)filtered);
    }

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public View findViewCached(int id) {
        // Overrides the superclass lookup, so every findViewCached call on this fragment reads and
        // fills its own viewCache.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            // Returns null, and caches nothing, while the fragment has no root view.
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
        // Clearing after super drops views that belonged to the destroyed layout.
        this.clearViewCache();
    }
}
