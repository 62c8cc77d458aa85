/*
 * Lets the user edit one submission's site and details, then sends the change through
 * SubmissionRepository. onCreate fills the site spinner first. loadSubmission then picks the
 * submission named by the intent's "submissionId" extra and copies its date, site and description
 * into the views. The button runs updateSubmission, which checks the inputs and posts the update.
 * The spinner's listener keeps selectedSite in step with the chosen row, and a NotificationCenter
 * observer rebuilds the spinner whenever SiteRepository finishes fetching sites.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

/**
 * The edit submission screen is used for changing the site and details of a submission
 */
public final class EditSubmissionActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion();

    /**
     * The pattern gives the day without a leading zero, the full month name in UK English, a
     * four-digit year, a dash and 24-hour time. Because the field is static, every instance shares
     * one formatter.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy - HH:mm", Locale.UK);
    /**
     * Holds the site behind the current spinner row. It is null for the placeholder row, for the
     * "site not listed" row and after the list is rebuilt, and updateSubmission refuses to send
     * while it is null.
     */
    private SiteModel selectedSite;
    /**
     * This is null when the intent carries no id, and then updateSubmission closes the screen
     * without sending anything.
     */
    private SubmissionRequest submission;  // currently loaded submission request
    private HashMap<Integer, View> viewCache;

    public static final class Companion {

        private Companion() {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(uk.co.zenvinex.android.whatsnew.R.layout.activity_edit_submission);

        // The spinner must hold its adapter before loadSubmission calls setSelection with an index
        // into that list.
        setupSiteSpinner();
        loadSubmission();

        // Shows the content and hides the progress bar; showLoading(true) is used only while an
        // update request is running.
        showLoading(false);

        findCachedViewById(ViewId.updateSubmissionButton).setOnClickListener((View v) -> {
            this.updateSubmission();
        });
    }

    /** Looks up a view by id, remembering it for later lookups */
    public View findCachedViewById(int id) {
        // The map is created on first use. A view that findViewById cannot find is stored as null,
        // so it is looked up again on every call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /** Show or hide the loading indicator in place of the content */
    private void showLoading(boolean loading) {
        // Both views fade over the platform's short animation time, one in and one out, so exactly
        // one of them ends up visible.
        int animationTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

        animateVisibility(findCachedViewById(ViewId.contentScrollView), !loading, animationTime);
        animateVisibility(findCachedViewById(ViewId.indeterminateProgressBar), loading, animationTime);
    }

    /** Animate the source view by making it visible and fading in or fading out with the given visible flag and animation time */
    private void animateVisibility(View view, boolean visible, int animationTime) {
        // The visibility is set at once and again by VisibilityListener when the fade ends, so the
        // view finishes with the requested visibility.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibility);
        view.animate().setDuration(animationTime)
                .alpha(visible ? 1 : 0)
                .setListener(new VisibilityListener(view, visibility));
    }

    private void loadSubmission() {
        Intent intent = getIntent();

        // A value of -1 means no id was passed. An id that is not in the repository throws
        // NoSuchElementException out of onCreate rather than leaving submission null.
        int submissionId = intent.getIntExtra("submissionId", -1);
        if (submissionId >= 0) {
            SubmissionRequest found = null;
            for (SubmissionRequest sub : SubmissionRepository.INSTANCE.getSubmissions()) {
                if (sub.getId() != null && sub.getId() == submissionId) {
                    found = sub;
                    break;
                }
            }
            if (found == null) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            this.submission = found;
        } else {
            this.submission = null;
        }

        // For id 12 the title is the edit_submission string followed by " #12".
        String title;
        if (submissionId >= 0) {
            title = this.getString(R.string.edit_submission) + " #" + submissionId;
        } else {
            title = this.getString(R.string.edit_submission);
        }
        this.setTitle(title);

        TextView dateLabel = (TextView) findCachedViewById(ViewId.dateLabel);
        Date date = this.submission != null ? this.submission.getCreatedAt() : null;
        if (date != null) {
            dateLabel.setText(dateFormat.format(date));
        } else {
            dateLabel.setText("-");
        }

        // A submission without a site id searches for -1. For example, siteId 7 with sites whose
        // ids are 3 and 7 gives index 1, and the spinner is set to row 2 because row 0 is the
        // placeholder. If nothing matches, row 0 stays selected.
        int siteIdToFind = this.submission != null && this.submission.getSiteId() != null ? this.submission.getSiteId() : -1;
        int spinnerItemIndex = -1;

        int index = 0;
        for (SiteModel site : SiteRepository.INSTANCE.getSites()) {
            if (site.getId() != null && site.getId() == siteIdToFind) {
                spinnerItemIndex = index;
                break;
            }
            index++;
        }

        Spinner siteSpinner = (Spinner) findCachedViewById(ViewId.siteSpinner);
        if (spinnerItemIndex >= 0) {
            siteSpinner.setSelection(spinnerItemIndex + 1);  // plus one because the first item in spinner is 'tap to choose'
        } else {
            siteSpinner.setSelection(0);
        }

        EditText detailsTextView = (EditText) findCachedViewById(ViewId.detailsTextView);
        // A null description empties the field.
        String details =  this.submission != null ? this.submission.getDescription() : null;
        if (details != null) {
            detailsTextView.setText(details);
        } else {
            detailsTextView.setText(null);
        }
    }

    /** Lets you select a different site while editing the submission. */
    private void setupSiteSpinner() {
        Spinner siteSpinner = (Spinner) findCachedViewById(ViewId.siteSpinner);
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows run 0 for the placeholder, 1 to n for the n sites and n+1 for "site not
                // listed". With 3 sites, row 4 opens the site request screen and row 2 picks
                // sites.get(1).
                if (position == 0) {
                    // selected first item, which is the "tap to choose" placeholder
                    selectedSite = null;
                } else {
                    if (position > SiteRepository.INSTANCE.getSites().size()) {
                        // selected last item, which is "site not listed"
                        selectedSite = null;
                        ((Spinner) findCachedViewById(ViewId.siteSpinner)).setSelection(0);

                        // open create site screen
                        Intent intent = new Intent(EditSubmissionActivity.this, SiteRequestActivity.class);
                        // The spinner was reset to row 0 before this launch, so coming back from
                        // SiteRequestActivity leaves no site chosen.
                        startActivityForResult(intent, 1);
                    } else {
                        // selected something else
                        int sitePosition = position - 1;  // position is +1 because there is a placeholder item at the top of the list which is "tap to choose"
                        selectedSite = SiteRepository.INSTANCE.getSites().get(sitePosition);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedSite = null;
            }
        });

        // Rebuilds the list each time SiteRepository reports the end of a fetch. The lambda
        // returns Unit.INSTANCE because the observer is a Kotlin function type.
        NotificationCenter.INSTANCE.addObserver(this, SiteRepository.INSTANCE.getEndFetchingAction(), notification -> {
            this.populateSiteSpinner();
            return Unit.INSTANCE;
        });

        // Fills the spinner right away with whatever sites the repository already holds.
        this.populateSiteSpinner();
    }

    /**
     * Updates the contents of the site spinner from the site repository.
     * The list consists of a "tap to choose" placeholder, all the available sites and a "site not listed" item.
     */
    private void populateSiteSpinner() {
        Spinner spinner = (Spinner) findCachedViewById(ViewId.siteSpinner);
        if (spinner != null) {

            List<String> spinnerArray =  new ArrayList<>();
            for (SiteModel site : SiteRepository.INSTANCE.getSites()) {
                // Each label joins the non-null parts of project id and name with " - ". Both
                // present gives "P1 - Main", a missing name gives just "P1", and both missing
                // gives an empty label.
                spinnerArray.add(CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{site.getProjectId(), site.getName()}), " - ", "", "", -1, "...", null));
            }

            spinnerArray = CollectionsKt.toMutableList(spinnerArray);
            // The placeholder goes in at index 0 and "site not listed" at the end, which gives the
            // n+2 rows the selection listener's position arithmetic depends on.
            spinnerArray.add(0, this.getString(R.string.site_tap_choose));
            spinnerArray.add(this.getString(R.string.site_not_listed));

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            spinner.setAdapter(spinnerArrayAdapter);

            // Because selectedSite is cleared along with the new adapter, updateSubmission reports
            // the site as missing until the spinner reports a selection from the new list.
            this.selectedSite = null;
        }
    }

    private void showErrorSnackbar(int textId) {
        // Shows the message for the long duration, on a red background, anchored to the root
        // layout.
        Snackbar snackbar = Snackbar.make(findCachedViewById(ViewId.rootLayout), textId, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.redColor));
        snackbar.show();
    }

    private void updateSubmission() {
        // The request is built fresh rather than by editing the loaded submission. Its id comes
        // from the loaded submission, its description from the text field and its site from
        // selectedSite.
        SubmissionRequest request = new SubmissionRequest();
        request.setId(this.submission != null ? this.submission.getId() : null);
        request.setDescription(((EditText) findCachedViewById(ViewId.detailsTextView)).getText().toString());
        request.setSiteId(this.selectedSite != null ? this.selectedSite.getId() : null);

        // Details are checked before the site, so a form missing both shows only the details
        // error. Text made only of spaces is not empty and passes.
        if (TextUtils.isEmpty(request.getDescription())) {
            this.showErrorSnackbar(R.string.error_details_required);
        } else if (request.getSiteId() == null) {
            this.showErrorSnackbar(R.string.error_site_required);
        } else {
            // Without a loaded submission there is nothing to update, so the screen just closes.
            if (request.getId() != null) {
                this.showLoading(true);
                SubmissionRepository.INSTANCE.updateSubmission(request, (SubmissionRequest updatedSubmission, Error error) -> {
                    // The result is moved onto the main thread before any view is touched or the
                    // activity is finished. If both the error and the result are null, the loading
                    // indicator hides and the screen stays open.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showLoading(false);

                        if (error != null) {
                            ErrorHandler.INSTANCE.handleError(error, null, null, null);
                        } else if (updatedSubmission != null) {
                            this.finish();
                        }
                    });
                    return Unit.INSTANCE;
                });
            } else {
                this.finish();
            }
        }
    }
}
