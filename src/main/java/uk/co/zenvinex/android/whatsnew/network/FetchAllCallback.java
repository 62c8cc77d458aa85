/*
 * Runs a full sync after the device fetch, with each step's callback starting the next repository
 * fetch, so profile, companies, sites and submissions load strictly in order, one at a time. Every
 * step adds its error, if any, to the shared results list and carries on, so an early failure
 * never stops later fetches. The last step reports null when the list is empty, or the whole list
 * otherwise, and then posts SyncManager's finish notification.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

// Fetches profile, companies, sites and submissions one after another, collecting any errors
final class FetchAllCallback extends Lambda implements Function2 {
    /**
     * Shared by every nested step. SyncManager passes in an empty list and each step adds at most
     * one error, so at the end its size equals the number of failed fetches.
     */
    final List results;
    final Function1 completion;

    FetchAllCallback(List list, Function1 completion) {
        super(2);
        this.results = list;
        this.completion = completion;
    }

    @Override
    public Object invoke(Object device, Object error) {
        onFetchResult((DeviceModel) device, (Error) error);
        return Unit.INSTANCE;
    }

    /**
     * Called with the device fetch's outcome. The device itself is not kept here, since on success
     * FetchDeviceCallback has already made it current.
     */
    public final void onFetchResult(DeviceModel device, Error error) {
        if (error != null) {
            results.add(error);
        }

        final class ProfileStep extends Lambda implements Function2 {
            ProfileStep() {
                super(2);
            }

            @Override
            public Object invoke(Object profile, Object error) {
                onResult((UserModel) profile, (Error) error);
                return Unit.INSTANCE;
            }

            /**
             * Each nested step class captures results and completion from the enclosing callback,
             * so no state is passed between steps.
             */
            public final void onResult(UserModel profile, Error error) {
                if (error != null) {
                    results.add(error);
                }

                final class CompanyStep extends Lambda implements Function2 {
                    CompanyStep() {
                        super(2);
                    }

                    @Override
                    public Object invoke(Object companies, Object error) {
                        onResult((List) companies, (Error) error);
                        return Unit.INSTANCE;
                    }

                    public final void onResult(List<CompanyModel> companies, Error error) {
                        if (error != null) {
                            results.add(error);
                        }

                        final class SiteStep extends Lambda implements Function2 {
                            SiteStep() {
                                super(2);
                            }

                            @Override
                            public Object invoke(Object sites, Object error) {
                                onResult((List) sites, (Error) error);
                                return Unit.INSTANCE;
                            }

                            public final void onResult(List<SiteModel> sites, Error error) {
                                if (error != null) {
                                    results.add(error);
                                }

                                final class SubmissionStep extends Lambda implements Function2 {
                                    SubmissionStep() {
                                        super(2);
                                    }

                                    @Override
                                    public Object invoke(Object submissions, Object error) {
                                        onResult((List) submissions, (Error) error);
                                        return Unit.INSTANCE;
                                    }

                                    public final void onResult(List<SubmissionRequest> submissions, Error error) {
                                        if (error != null) {
                                            results.add(error);
                                        }
                                        // Example: if the device fetch and the site fetch fail but
                                        // the other three succeed, completion receives a list of
                                        // those two errors in fetch order; with no failures it
                                        // receives null, not an empty list.
                                        if (results.isEmpty()) {
                                            completion.invoke(null);
                                        } else {
                                            completion.invoke(results);
                                        }
                                        // Posted synchronously, and only after completion returns,
                                        // so finish observers run after the caller has seen the
                                        // result.
                                        NotificationCenter.postNotification$default(NotificationCenter.INSTANCE,
                                                SyncManager.INSTANCE.getFinishFetchingAction(), null, 2, null);
                                    }
                                }

                                // The last fetch; its callback is the only place the overall
                                // result is delivered.
                                SubmissionRepository.INSTANCE.fetchSubmissions((Function2) new SubmissionStep());
                            }
                        }

                        SiteRepository.INSTANCE.fetchSites((Function2) new SiteStep());
                    }
                }

                CompanyRepository.INSTANCE.fetchCompanies((Function2) new CompanyStep());
            }
        }

        // Started from inside the device callback, so the profile fetch begins only after the
        // device fetch has finished, whether it succeeded or not.
        ProfileRepository.INSTANCE.fetchProfile((Function2) new ProfileStep());
    }
}
