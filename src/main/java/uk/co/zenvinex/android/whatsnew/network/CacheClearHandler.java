package uk.co.zenvinex.android.whatsnew.network;

import a.e.a.b_2;
import a.e.b.d;
import a.g_2;

import java.util.ArrayList;
import java.util.Map;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;

/**
 * Runs on logout. It empties the stored companies, then the in-memory list; the notification
 * payload is ignored.
 */
final class CacheClearHandler extends d implements b_2 {

    public static final CacheClearHandler INSTANCE = new CacheClearHandler();

    CacheClearHandler() {
        super(1);
    }

    @Override
    public Object a(Object p1) {
        resetCache((Map) p1);
        return g_2.a;
    }

    public final void resetCache(Map<String, ? extends Object> map) {
        //Clear the local company cache.
        CompanyRepository.getCompanies(CompanyRepository.INSTANCE).clear();

        CompanyRepository.setCachedCompanies(CompanyRepository.INSTANCE, new ArrayList<CompanyModel>());
    }
}
