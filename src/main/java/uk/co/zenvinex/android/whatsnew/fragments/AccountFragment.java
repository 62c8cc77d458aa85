/*
 * Shows the current profile's name, email, telephone, job title and company name, and opens an
 * edit screen or a contact screen when the matching layout is tapped. onViewCreated binds the
 * click listeners, registers four NotificationCenter observers (login, logout, end of profile
 * fetch, end of company fetch), then fills the fields once. Each observer, and a successful return
 * from the edit screen, re-runs populateDetails, so the fields always reflect what the
 * repositories hold at that moment. Views are looked up lazily and memoized in viewCache;
 * onDestroyView unregisters the observers and empties that cache, so field updates only happen
 * while a view exists.
 */
package uk.co.zenvinex.android.whatsnew.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.activities.ContactActivity;
import uk.co.zenvinex.android.whatsnew.activities.EditAccountActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;
import uk.co.zenvinex.android.whatsnew.network.CompanyRepository;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;

/**
 * <code>AccountFragment</code> class extends the <code>Fragment</code>.
 * <code>AccountFragment</code> allows users to
 *   <li>view and edit their details</li>
 *   <li>view contact us</li>
 * </p>
 */
public final class AccountFragment extends Fragment {
    public static final Companion Companion;
    /**
     * Request code given to startActivityForResult for the edit screen and matched in
     * onActivityResult; it is set to 1 in the static initializer.
     */
    private static int editRequestCode;
    private static final String TAG;
    /**
     * Maps view ids to views already found under the root view; created on first lookup and
     * emptied in onDestroyView, so a new layout never receives views from a destroyed one.
     */
    private HashMap viewCache;

    /**
     * Must run after the view exists, as it does from onViewCreated, because findCachedView
     * returns null when getView() has no root.
     */
    private final void bindClickListeners() {
        ((LinearLayout)this.findCachedView(ResourceIds.ViewId.accountDetailsLayout)).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
                openEditAccount();
            }
        }));
        ((LinearLayout)this.findCachedView(ResourceIds.ViewId.contactLayout)).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
                openContacts();
            }
        }));
    }

    private final void openEditAccount() {
        // Started for a result so that onActivityResult can refresh the details once the edit
        // screen reports success.
        this.startActivityForResult(new Intent((Context)this.getActivity(), EditAccountActivity.class), editRequestCode);
    }

    private final void openContacts() {
        // No result is awaited from the contact screen, so nothing is refreshed on return.
        this.startActivity(new Intent((Context)this.getActivity(), ContactActivity.class));
    }

    /**
     * With no current profile, every field, including the company name, is set to null text; the
     * company is resolved by a linear search of the cached companies.
     */
    private final void populateDetails() {
        UserModel user = ProfileRepository.INSTANCE.getCurrentProfile();
        TextView fullNameView = (TextView)this.findCachedView(ResourceIds.ViewId.fullNameTextField);
        String fullName = user != null ? user.getFullName() : null;
        fullNameView.setText((CharSequence)fullName);
        ((TextView)this.findCachedView(ResourceIds.ViewId.emailTextField)).setText((CharSequence)(user != null ? user.getEmail() : null));
        ((TextView)this.findCachedView(ResourceIds.ViewId.telephoneTextField)).setText((CharSequence)(user != null ? user.getTelephone() : null));
        ((TextView)this.findCachedView(ResourceIds.ViewId.jobTitleTextField)).setText((CharSequence)(user != null ? user.getJobTitle() : null));
        // A null companyId never satisfies the loop condition, so the search runs to the end and
        // finds nothing.
        Integer companyId = user != null ? user.getCompanyId() : null;
        CompanyModel company;
        Object element;
        Iterator companies = CompanyRepository.INSTANCE.getCachedCompanies().iterator();

        // Find the first cached company matching the user's company id
        do {
            // An exhausted iterator sets element to null, so an empty cache or an id that is not
            // present leaves no company to show.
            if (!companies.hasNext()) {
                element = null;
                break;
            }

            // Intrinsics.areEqual compares with equals, so boxed Integer ids match by value rather
            // than by reference.
            element = companies.next();
            company = (CompanyModel)element;
        } while(!(companyId != null && Intrinsics.areEqual(company.getId(), companyId)));

        // element is the first match or null; for example, cached ids 3 and 7 with companyId 7
        // stop on the second entry, while companyId 5 gives null and blanks the name.
        company = (CompanyModel)element;
        ((TextView)this.findCachedView(ResourceIds.ViewId.companyNameTextField)).setText((CharSequence)(company != null ? company.getName() : null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws immediately if the framework passes a null inflater.
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(uk.co.zenvinex.android.whatsnew.R.layout.fragment_account, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; a cancelled edit or any other request code leaves the
        // displayed details unchanged.
        if (requestCode == editRequestCode && resultCode == -1) {
            this.populateDetails();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.bindClickListeners();
        // Observers are registered with this fragment as owner, matching the removeObserver(this)
        // call in onDestroyView; every new view registers a fresh set.
        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLoginAction(), this.new UserUpdatedObserver());
        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLogoutAction(), this.new UserDeletedObserver());
        NotificationCenter.INSTANCE.addObserver(this, ProfileRepository.INSTANCE.getEndFetchingAction(), this.new ProfileRefreshObserver());
        NotificationCenter.INSTANCE.addObserver(this, CompanyRepository.INSTANCE.getEndFetchingAction(), this.new CompanyRefreshObserver());
        // Fills the fields right away instead of waiting for the first notification.
        this.populateDetails();
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Returns null when there is no root view. A null from findViewById is stored but reads back
     * as a miss, so that lookup is repeated on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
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
        // Unregistering first stops notifications from calling populateDetails after the view is
        // gone, when findCachedView would return null.
        NotificationCenter.INSTANCE.removeObserver(this);
        this.clearViewCache();
    }

    static {
        Companion = new Companion((DefaultConstructorMarker)null);
        TAG = AccountFragment.class.getSimpleName();
        editRequestCode = 1;
    }

    /**
     * Refreshes the displayed details when a login is notified.
     */
    private final class UserUpdatedObserver extends Lambda implements Function1 {
        /**
         * Arity 1 tells the Kotlin Lambda base class that this function takes a single argument.
         */
        UserUpdatedObserver() {
            super(1);
        }

        /**
         * The notification payload is ignored; any login simply triggers a full refresh.
         */
        public final void onNotification(Map userInfo) {
            populateDetails();
        }

        @Override
        public Object invoke(Object arg) {
            // The argument is cast to Map, and Unit.INSTANCE is returned because a Function1 must
            // return a value.
            this.onNotification((Map)arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * Refreshes the displayed details when a logout is notified.
     */
    private final class UserDeletedObserver extends Lambda implements Function1 {
        UserDeletedObserver() {
            super(1);
        }

        /**
         * The payload is ignored; after a logout, getCurrentProfile is read again, so the fields
         * show whatever profile is current then.
         */
        public final void onNotification(Map userInfo) {
            populateDetails();
        }

        @Override
        public Object invoke(Object arg) {
            this.onNotification((Map)arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * Refreshes the displayed details when <code>ProfileRepository</code> finishes fetching.
     */
    private final class ProfileRefreshObserver extends Lambda implements Function1 {
        ProfileRefreshObserver() {
            super(1);
        }

        /**
         * The payload is ignored; the refreshed profile is read back from ProfileRepository.
         */
        public final void onNotification(Map userInfo) {
            populateDetails();
        }

        @Override
        public Object invoke(Object arg) {
            this.onNotification((Map)arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * Refreshes the displayed details when <code>CompanyRepository</code> finishes fetching.
     */
    private final class CompanyRefreshObserver extends Lambda implements Function1 {
        CompanyRefreshObserver() {
            super(1);
        }

        /**
         * The payload is ignored; the refreshed cache is read back through getCachedCompanies.
         */
        public final void onNotification(Map userInfo) {
            populateDetails();
        }

        @Override
        public Object invoke(Object arg) {
            this.onNotification((Map)arg);
            return Unit.INSTANCE;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker argument itself is not used.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
