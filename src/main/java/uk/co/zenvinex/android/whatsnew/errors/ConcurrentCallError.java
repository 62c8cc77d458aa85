/*
 * Error passed to completion by CompanyRepository.fetchCompanies when a fetch is already running.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class ConcurrentCallError extends Error {

    public ConcurrentCallError() {
        super("The call failed because a similar one is already in progress.");
    }

}
