/*
 * Key function passed to the company cache's saveAll, turning a company's integer ID into its
 * string form.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;

final class CompanyIdMapper extends Lambda<String> implements Function1<CompanyModel, String> {

    public static final CompanyIdMapper INSTANCE = new CompanyIdMapper();

    CompanyIdMapper() {
        super(1);
    }

    @Override
    public final String invoke(CompanyModel company) {
        Intrinsics.checkParameterIsNotNull(company, "company");

        Integer id = company.getId();
        // A company with ID 42 maps to "42"; one with no ID maps to null.
        return id != null ? String.valueOf(id.intValue()) : null;
    }
}
