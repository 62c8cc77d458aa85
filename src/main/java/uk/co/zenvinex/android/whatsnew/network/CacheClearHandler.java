/*
 * One-argument Kotlin function that wipes the saved company cache and the in-memory company list.
 * CompanyRepository.restoreCompaniesFromCache registers it as the observer for the logout action.
 * The notification's user-info map is cast and passed in, but resetCache doesn't read it.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Map;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;

final class CacheClearHandler extends Lambda implements Function1 {

    public static final CacheClearHandler INSTANCE = new CacheClearHandler();

    CacheClearHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object userInfo) {
        resetCache((Map) userInfo);
        return Unit.INSTANCE;
    }

    public final void resetCache(Map<String, ? extends Object> map) {
        //Clear the local company cache.
        CompanyRepository.getCompanies(CompanyRepository.INSTANCE).clear();

        // A new list replaces the old one rather than clearing it, so a list obtained earlier from
        // getCachedCompanies keeps its old items.
        CompanyRepository.setCachedCompanies(CompanyRepository.INSTANCE, new ArrayList<CompanyModel>());
    }
}
