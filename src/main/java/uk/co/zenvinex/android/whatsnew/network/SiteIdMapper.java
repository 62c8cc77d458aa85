/*
 * Key function for the sites cache: it maps a site to its id as a decimal string, so id 42 gives
 * "42", and a site without an id maps to null.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.api.SiteModel;

final class SiteIdMapper extends Lambda<String> implements Function1<SiteModel, String> {
    public static final SiteIdMapper INSTANCE = new SiteIdMapper();

    SiteIdMapper() {
        super(1);
    }

    @Override
    public final String invoke(SiteModel site) {
        Integer id = site.getId();
        return id != null ? String.valueOf(id.intValue()) : null;
    }
}
