/*
 * Handles logout for sites: it empties the stored site cache and resets the in-memory site list
 * that SiteRepository.getSites returns.
 */
package uk.co.zenvinex.android.whatsnew.network;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ClearSitesCacheCallback extends Lambda implements Function1 {
    public static final ClearSitesCacheCallback INSTANCE = new ClearSitesCacheCallback();

    ClearSitesCacheCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object userInfo) {
        invoke((Map) userInfo);
        return Unit.INSTANCE;
    }

    public final void invoke(Map<String, ? extends Object> userInfo) {
        SiteRepository.getSitesCache(SiteRepository.INSTANCE).clear();
        // A fresh empty list rather than null, so getSites still yields a list to iterate after
        // logout.
        SiteRepository.setSites(SiteRepository.INSTANCE, new ArrayList<>());
    }
}
