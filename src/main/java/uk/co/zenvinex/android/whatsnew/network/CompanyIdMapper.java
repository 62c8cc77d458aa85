package uk.co.zenvinex.android.whatsnew.network;

import a.e.a.b_2;
import a.e.b.d;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;

/**
 * Gives the key each company is saved under: its ID as decimal text, so 42 becomes "42", or null
 * with no ID.
 */
final class CompanyIdMapper extends d implements b_2<CompanyModel, String> {

    public static final CompanyIdMapper INSTANCE = new CompanyIdMapper();

    CompanyIdMapper() {
        super(1);
    }

    @Override
    public final String a(CompanyModel it) {
        a.e.b.c_2.b(it, "it");

        Integer id = it.getId();
        return id != null ? String.valueOf(id.intValue()) : null;
    }
}
