/*
 * Runs a submission form where the user types details, picks a site from a spinner and collects
 * image and video attachments, then hands the finished request to an upload screen. Attachments
 * come from camera or gallery intents. Their results arrive in onActivityResult, which turns each
 * returned URI into a file, either by the media store path or by copying the stream into a temp
 * file. Videos go through a compression activity first, and every item passes a size check before
 * it joins the shared attachments list. The grid adapter is given that list, so each change is
 * followed by notifyDataSetChanged. Permission results rerun the action that asked for them, and
 * views are found through a cache that is cleared when the view is destroyed.
 */
package uk.co.zenvinex.android.whatsnew.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.activities.SiteRequestActivity;
import uk.co.zenvinex.android.whatsnew.activities.UploadSubmissionActivity;
import uk.co.zenvinex.android.whatsnew.activities.VideoCompressionActivity;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.api.ImageAttachment;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.api.VideoAttachment;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.models.AttachmentAdapter;
import uk.co.zenvinex.android.whatsnew.models.ExpandableGridView;
import uk.co.zenvinex.android.whatsnew.models.ExtrasStore;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;
import uk.co.zenvinex.android.whatsnew.util.ByteFormatKt;

/**
 * Form state that must survive the round trips to other activities: the attachment list, the
 * pending camera output file and the chosen site.
 */
public final class SubmitFragment extends Fragment {
    /**
     * Handed to the grid adapter in setupAttachmentsGrid. Every add, remove or clear in this class
     * is followed by notifyDataSetChanged so the grid redraws.
     */
    private final List<Attachment> attachments = new ArrayList<>();
    /**
     * Set just before the image capture intent starts and read back when REQUEST_CAPTURE_IMAGE
     * returns. The camera writes to the URI built from this file and returns no data of its own.
     */
    private File captureFile;
    /**
     * A null value means no site is chosen, and submitForm then refuses to submit. It is set by
     * the spinner listener and reset by populateSiteSpinner and after a successful upload.
     */
    private SiteModel site;
    /**
     * Null or missing paths are ignored silently. Callers pass removeIfTooLarge as true only for
     * temp files this fragment created, so a rejected copy is discarded while a gallery original
     * used in place is kept.
     */
    private void addFileAttachment(File path, boolean removeIfTooLarge) {
        if(path != null && path.exists()) {
            Attachment attachment = new ImageAttachment(path);
            addAttachment(attachment, removeIfTooLarge);
        }
    }
    /**
     * The message resource depends on the attachment type: images and videos have their own text,
     * and any other type uses the document text.
     */
    private void showFileTooLargeDialog(final Attachment attachment) {
        int resourceId =
            attachment instanceof ImageAttachment? R.string.image_too_large_message :
            attachment instanceof VideoAttachment? R.string.video_too_large_message :
            R.string.document_too_large_message;
        String message = getString(resourceId);
        File originalFile = attachment.getOriginalFile();
        String actualSize = originalFile != null? ByteFormatKt.formatByteSize(originalFile.length()) : null;
        // A "?" stands in for the size when the attachment has no original file or no formatted
        // size.
        if(actualSize == null) { actualSize = "?"; }
        // Placeholder replacement is case-sensitive (ignoreCase false), so the tokens must appear
        // in the string resource exactly as written here.
        message = StringsKt.replace(message, "__ACTUAL_SIZE__", actualSize, false);
        message = StringsKt.replace(message, "__ALLOWED_SIZE__", ByteFormatKt.formatByteSize(attachment.getMaxFileSize()), false);

        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.file_too_large_title)
            .setMessage(message)
            .setNeutralButton(android.R.string.ok, null)
            .show();
    }
    /**
     * An oversized attachment never enters the list. The user is shown the dialog and, when
     * removeIfTooLarge is set, its local files go through removeLocalFiles.
     */
    private void addAttachment(Attachment attachment, boolean removeIfTooLarge) {
        if(attachment.isTooLarge()) {
            showFileTooLargeDialog(attachment);
            if(removeIfTooLarge) {
                attachment.removeLocalFiles(false, false);
            }
        } else {
            attachments.add(attachment);
            AttachmentAdapter adapter = getAttachmentAdapter();
            if(adapter != null) { adapter.notifyDataSetChanged(); }
        }
    }
    /**
     * Returns null unless the grid's adapter is an AttachmentAdapter, so callers can skip the
     * refresh when none has been set yet.
     */
    private AttachmentAdapter getAttachmentAdapter() {
        ExpandableGridView gridView = (ExpandableGridView) findCachedView(ResourceIds.ViewId.attachmentsGridView);
        ListAdapter adapter = gridView.getAdapter();
        return adapter instanceof AttachmentAdapter? (AttachmentAdapter) adapter : null;
    }
    private void showMoreDetailsDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.more_details_info)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }
    /**
     * Validation runs in a fixed order: the description is checked first, then the site. With both
     * missing, only the details error appears. A value of -1 means the form is valid.
     */
    private void submitForm() {
        final SubmissionRequest submission = new SubmissionRequest();

        submission.setAttachments(attachments);
        EditText detailsTextView = (EditText) findCachedView(ResourceIds.ViewId.detailsTextView);
        submission.setDescription(detailsTextView.getText().toString());
        CheckBox moreDetailsCheckBox = (CheckBox) findCachedView(ResourceIds.ViewId.moreDetailsCheckBox);
        submission.setHasMoreDetails(moreDetailsCheckBox.isChecked());
        // A null site gives a null site id, and the check below turns that into the site-required
        // error.
        submission.setSiteId(site != null? site.getId() : null);

        int errorMessageId =
            TextUtils.isEmpty(submission.getDescription())? R.string.error_details_required :
            submission.getSiteId() == null? R.string.error_site_required :
            -1;

        if(errorMessageId < 0) {
            // The request reaches the upload screen through ExtrasStore under that activity's
            // submission key, not inside the Intent. An OK result comes back as REQUEST_UPLOAD,
            // which resets the form.
            ExtrasStore.INSTANCE.putExtra(UploadSubmissionActivity.Companion.getSubmissionKey(), submission);

            Intent intent = new Intent(getActivity(), UploadSubmissionActivity.class);
            startActivityForResult(intent, REQUEST_UPLOAD);
        } else {
            showSnackbarError(errorMessageId);
        }
    }
    private final static String TAG = SubmitFragment.class.getSimpleName();
    /**
     * This must match the FileProvider authority declared for the app, or getUriForFile in
     * launchCameraIntent fails.
     */
    private static String FILE_PROVIDER_AUTHORITY = "uk.co.zenvinex.android.whatsnew.fileprovider";
    /**
     * Activity request codes. onActivityResult dispatches on them, so each must differ from the
     * others and from the permission codes below.
     */
    private static int REQUEST_SITE = 10;
    private static int REQUEST_CAPTURE_IMAGE = 11;
    private static int REQUEST_PICK_IMAGE = 12;
    private static int REQUEST_CAPTURE_VIDEO = 13;
    private static int REQUEST_PICK_VIDEO = 14;
    private static int REQUEST_UPLOAD = 20;
    private static int REQUEST_COMPRESS_VIDEO = 30;
    /**
     * Permission request codes. onRequestPermissionsResult maps each one back to the picker or
     * camera action it should rerun.
     */
    private static int PERMISSION_CAMERA_IMAGE = 100;
    private static int PERMISSION_CAMERA_VIDEO = 101;
    private static int PERMISSION_READ_IMAGES = 102;
    private static int PERMISSION_READ_VIDEOS = 103;

    public static final Companion Companion = new Companion();

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd_HHmmss", Locale.UK);

    /**
     * Returns the column value from the first row, or null when there is no activity, resolver,
     * row or column. A null result makes callers copy the content instead of using a path.
     */
    private final String queryColumn(Uri uri, String column) {
        String result = null;
        Context context = getActivity();
        if(context != null) {
            ContentResolver resolver = context.getContentResolver();
            if(resolver != null) {
                // The projection is a single column, so the cursor has at most that one column to
                // read.
                Cursor cursor = resolver.query(uri, new String[] { column }, null, null, null);
                if(cursor != null) {
                    // getColumnIndex returns -1 for a column the provider does not supply. The
                    // index check stops getString from being called with it.
                    int index = cursor.getColumnIndex(column);
                    if(cursor.moveToFirst() && index >= 0) { result = cursor.getString(index); }
                    cursor.close();
                }
            }
        }
        return result;
    }
    /**
     * Streams the content behind a URI into a file in 1024-byte chunks. A null target returns
     * without writing, and any exception is rethrown unchecked through sneakyThrow, so it
     * propagates to onActivityResult.
     */
    private final void copyUriToFile(Uri sourceUri, File targetFile) {
        try {
            if(targetFile == null) { return; }
            try (InputStream in = getActivity().getContentResolver().openInputStream(sourceUri);
                 FileOutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[1024];
                int length = in.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                while (length > 0) {
                    out.write(buffer, 0, length);
                    length = in.read(buffer);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The temp file comes from AttachmentManager and may be null. Every caller checks for that
     * before writing to it.
     */
    private final File createImageFile() {
        return AttachmentManager.INSTANCE.createTempFile("image", ".jpg");
    }

    private final void showAddAttachmentDialog() {
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        itemsAdapter.add(getString(R.string.take_a_picture));
        itemsAdapter.add(getString(R.string.choose_a_picture));
        itemsAdapter.add(getString(R.string.record_a_video));
        itemsAdapter.add(getString(R.string.choose_a_video));
        // The order of the adapter items above must match the switch cases: 0 take picture, 1
        // choose picture, 2 record video, 3 choose video.
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.add_attachment)
            .setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0: launchCameraIntent();break;
                        case 1: pickImage();break;
                        case 2: recordVideo();break;
                        case 3: pickVideo();break;
                    }
                }
            })
            .setNeutralButton(android.R.string.cancel, null)
            .show();
    }

    private final void showSnackbarError(int resourceStringId) {
        // The snackbar is anchored to the root layout and given a red background, so all
        // validation and permission errors look the same.
        Snackbar snackbar = Snackbar.make((LinearLayout) findCachedView(ResourceIds.ViewId.rootLayout), resourceStringId, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redColor));

        snackbar.show();
    }

    /**
     * Without the camera permission on Android M and later, this only asks for it, and
     * onRequestPermissionsResult calls back here once it is granted. Otherwise it checks that some
     * app handles the capture intent before making the temp file, so no file is created when there
     * is no camera.
     */
    private final void launchCameraIntent() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_CAMERA_IMAGE);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            boolean canOpenCamera = intent.resolveActivity(getActivity().getPackageManager()) != null;
            File captureFile = canOpenCamera? createImageFile() : null;
            if (captureFile != null) {
                // The field is set only once a file exists. onActivityResult reads this field, not
                // the local variable.
                this.captureFile = captureFile;

                Context context = getActivity();
                // The content URI from FileProvider lets the camera app write into this app's temp
                // file.
                Uri photoUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, captureFile);

                // Older releases do not pass URI permissions from the intent, so grant them to every camera app
                if (Build.VERSION.SDK_INT <= 18) {
                    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // With EXTRA_OUTPUT set, the full image goes to the file, and the result intent's
                // data is not used for this request.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
            } else {
                showSnackbarError(R.string.error_camera_unavailable);
            }
        }
    }

    private final void pickImage() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_READ_IMAGES);
        } else {
            // ACTION_PICK on the external images collection. The chosen item comes back as a
            // content URI in the result data.
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhoto.setType("image/*");
            startActivityForResult(pickPhoto, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Camera and storage permission are checked one after the other, both under
     * PERMISSION_CAMERA_VIDEO. After the camera grant, the rerun asks for storage, and only the
     * third call launches the recorder.
     */
    private final void recordVideo() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_CAMERA_VIDEO);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_CAMERA_VIDEO);
        } else {
            // No output URI is supplied, so the recorder returns the video's URI in the result
            // data, which REQUEST_CAPTURE_VIDEO handling resolves to a file.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            boolean canOpenCamera = intent.resolveActivity(getActivity().getPackageManager()) != null;
            if (canOpenCamera) {
                startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
            } else {
                showSnackbarError(R.string.error_camera_unavailable);
            }
        }
    }

    private final void pickVideo() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_READ_VIDEOS);
        } else {
            Intent pickVideo = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickVideo.setType("video/*");
            // The result comes back under REQUEST_PICK_VIDEO, where it is resolved to a file and
            // then compressed.
            startActivityForResult(pickVideo, REQUEST_PICK_VIDEO);
        }
    }

    private final void setupAttachmentsGrid() {
        ExpandableGridView attachmentsGridView = (ExpandableGridView) findCachedView(ResourceIds.ViewId.attachmentsGridView);
        attachmentsGridView.setVerticalScrollBarEnabled(false);
        // Positions below the attachment count open the remove dialog for that index. The extra
        // cell after them opens the add dialog.
        attachmentsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter parentAdapter = parent != null? parent.getAdapter() : null;
                AttachmentAdapter adapter = parentAdapter instanceof AttachmentAdapter? (AttachmentAdapter) parentAdapter : null;
                if(adapter != null) {
                    // The cell after the last attachment is the "add" cell
                    if (position >= adapter.getAttachments().size()) {
                        showAddAttachmentDialog();
                    } else {
                        showRemoveAttachmentDialog(position);
                    }
                }
            }
        });
        // The adapter receives the fragment's own list object, which the add and remove paths
        // modify before notifying it.
        AttachmentAdapter adapter = new AttachmentAdapter(attachments, true);
        attachmentsGridView.setAdapter(adapter);
    }

    private final File createVideoFile() {
        return AttachmentManager.INSTANCE.createTempFile("video", ".mp4");
    }

    /**
     * A null or missing input is ignored. The output temp file is created here and its path is
     * sent with the input path. The compression activity's OK result returns it as an extra under
     * REQUEST_COMPRESS_VIDEO. removeInputFiles tells that activity whether it may delete the
     * input.
     */
    private final void compressVideo(File videoFile, boolean removeInputFiles) {
        if(videoFile != null && videoFile.exists()) {
            File outputFile = createVideoFile();
            // If no output file can be created, the video is dropped without any message to the
            // user.
            if(outputFile == null) { return; }

            Intent intent = new Intent(getActivity(), VideoCompressionActivity.class);
            intent.putExtra(VideoCompressionActivity.Companion.getInputRemovableKey(), removeInputFiles);
            intent.putExtra(VideoCompressionActivity.Companion.getInputPathKey(), videoFile.getPath());
            intent.putExtra(VideoCompressionActivity.Companion.getOutputPathKey(), outputFile.getPath());
            startActivityForResult(intent, REQUEST_COMPRESS_VIDEO);
        }
    }

    private final void setupSiteSpinner() {
        Spinner siteSpinner = (Spinner) findCachedView(ResourceIds.ViewId.siteSpinner);
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // Position 0 is the prompt and the position after the last site asks for a new site
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example with three sites: the entries are 0 prompt, 1 to 3 sites and 4 "not
                // listed". Position 2 selects sites.get(1), and position 4 exceeds the size of 3,
                // so it opens the site request screen.
                if(position == 0) {
                    site = null;
                } else if(position > SiteRepository.INSTANCE.getSites().size()) {
                    site = null;

                    Spinner siteSpinner = (Spinner) findCachedView(ResourceIds.ViewId.siteSpinner);
                    // Resetting to the prompt before leaving means the "not listed" entry does not
                    // stay selected. The selection change runs this listener again with position
                    // 0.
                    siteSpinner.setSelection(0);
                    Intent intent = new Intent(getActivity(), SiteRequestActivity.class);
                    startActivityForResult(intent, SubmitFragment.REQUEST_SITE);
                } else {
                    site = SiteRepository.INSTANCE.getSites().get(position - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                site = null;
            }
        });
        // Rebuilds the spinner each time SiteRepository signals that fetching ended, so sites that
        // load after the view was created appear.
        NotificationCenter.INSTANCE.addObserver(this, SiteRepository.INSTANCE.getEndFetchingAction(), new Function1<Map<String, ? extends Object>, Unit>() {
            @Override
            public Unit invoke(Map<String, ? extends Object> userInfo) {
                populateSiteSpinner();
                return Unit.INSTANCE;
            }
        });
        // Fills the spinner at once with whatever sites the repository already holds.
        populateSiteSpinner();
    }

    /**
     * Skips the work when the spinner view cannot be found. Each label joins the non-null parts of
     * project id and name with " - ". For example, project id "P1" with name "North" gives "P1 -
     * North", and a null project id gives just "North".
     */
    private final void populateSiteSpinner() {
        Spinner siteSpinner = (Spinner) findCachedView(ResourceIds.ViewId.siteSpinner);
        if(siteSpinner != null) {
            List<SiteModel> sites = SiteRepository.INSTANCE.getSites();
            List<String> siteNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sites, 10));
            for (SiteModel siteArgument : sites) {
                siteNames.add(CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{siteArgument.getProjectId(), siteArgument.getName()}), " - ", "", "", -1, "...", null));
            }
            List<String> siteNamesListPadded = CollectionsKt.toMutableList(siteNames);
            String siteTapChooseString = getString(R.string.site_tap_choose);

            // The prompt at index 0 and the trailing "not listed" entry are why the selection
            // listener offsets positions by one and treats the last index apart.
            siteNamesListPadded.add(0, siteTapChooseString);
            String siteNotListedString = getString(R.string.site_not_listed);
            siteNamesListPadded.add(siteNotListedString);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, siteNamesListPadded);

            siteSpinner.setAdapter(adapter);
            // A new adapter may shift positions, so any earlier choice is dropped and the user has
            // to select again.
            site = null;
        }
    }

    private final void showRemoveAttachmentDialog(final int position) {
        // The index is read when the dialog opens and reused when OK is pressed. The list entry is
        // removed by position even when no file is deleted.
        final Attachment attachment = attachments.get(position);
        int resourceId =
            attachment instanceof ImageAttachment? R.string.remove_image :
            attachment instanceof VideoAttachment? R.string.remove_video :
            R.string.remove_document;

        new AlertDialog.Builder(getActivity())
            .setTitle(resourceId)
            .setMessage(R.string.remove_attachment_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    File baseDirectory = AttachmentManager.INSTANCE.getTemporaryDirectory();
                    String basePath = baseDirectory != null? baseDirectory.getAbsolutePath() : null;

                    // Only files inside the temporary directory are deleted
                    if(basePath != null) {
                        File originalFile = attachment.getOriginalFile();
                        File thumbnailFile = attachment.getThumbnailFile();
                        if(originalFile != null && originalFile.exists() &&
                            StringsKt.startsWith(originalFile.getAbsolutePath(), basePath, true)) {
                            originalFile.delete();
                        }
                        if(thumbnailFile != null && thumbnailFile.exists() &&
                            StringsKt.startsWith(thumbnailFile.getAbsolutePath(), basePath, true)) {
                            thumbnailFile.delete();
                        }
                    }
                    // remove(int) removes by index, matching the grid position passed in.
                    attachments.remove(position);
                    AttachmentAdapter adapter = getAttachmentAdapter();
                    if(adapter != null) { adapter.notifyDataSetChanged(); }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_submit, container, false);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_SITE && resultCode == Activity.RESULT_OK) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.site_requested)
                .setMessage(R.string.site_requested_message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
        } else if(requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // Uses the file stored by launchCameraIntent. It is a temp file, so an oversized
            // capture is discarded.
            addFileAttachment(captureFile, true);
        } else if(requestCode == REQUEST_CAPTURE_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri videoUri = data != null? data.getData() : null;
            if(videoUri != null && videoUri.getPath() != null) {
                // A path that is not a real file, as with a content URI, fails the exists check,
                // so the content is copied into a new temp file. In both cases the compression
                // activity may remove the input. If the copy target is null, compressVideo ignores
                // it.
                File file = new File(videoUri.getPath());
                if(!file.exists()) {
                    file = createVideoFile();
                    copyUriToFile(videoUri, file);
                }
                compressVideo(file, true);
            } else {
                return;
            }
        } else if(requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data != null? data.getData() : null;
            if(imageUri != null) {
                File file = null;
                // A non-null path from the media store DATA column is used in place and kept even
                // if too large. Otherwise the content is copied into a temp file, which is
                // discarded if too large.
                String resolvedPath = queryColumn(imageUri, android.provider.MediaStore.Images.Media.DATA);
                if(resolvedPath != null) {
                    file = new File(resolvedPath);
                    addFileAttachment(file, false);
                } else {
                    file = createImageFile();
                    if(file == null) { return; }
                    copyUriToFile(imageUri, file);
                    addFileAttachment(file, true);
                }
            }
        } else if(requestCode == REQUEST_PICK_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri videoUri = data != null? data.getData() : null;
            if(videoUri == null) { return; }
            String resolvedPath = queryColumn(videoUri, android.provider.MediaStore.Images.Media.DATA);
            File source;
            if(resolvedPath != null) {
                source = new File(resolvedPath);
            } else {
                source = createVideoFile();
                if(source == null) { return; }
                copyUriToFile(videoUri, source);
            }
            // A gallery file used in place is left untouched; only the copy is removable.
            compressVideo(source, resolvedPath == null);
        } else if(requestCode == REQUEST_UPLOAD && resultCode == Activity.RESULT_OK) {
            // After a successful upload, temp files, the list, the details text, the site and the
            // spinner selection are all reset so the form starts empty.
            AttachmentManager.INSTANCE.clearTemporaryAttachments();
            attachments.clear();
            AttachmentAdapter adapter = getAttachmentAdapter();
            if(adapter != null) { adapter.notifyDataSetChanged(); }
            EditText detailsTextView = (EditText) findCachedView(ResourceIds.ViewId.detailsTextView);
            detailsTextView.setText((CharSequence)null);
            site = null;
            Spinner siteSpinner = (Spinner) findCachedView(ResourceIds.ViewId.siteSpinner);
            siteSpinner.setSelection(0);
        } else if(requestCode == REQUEST_COMPRESS_VIDEO && resultCode == Activity.RESULT_OK) {
            // The compressed file path is read back from the extra that compressVideo sent, and an
            // oversized result is discarded.
            String outputPath = data != null? data.getStringExtra(VideoCompressionActivity.Companion.getOutputPathKey()) : null;
            if(outputPath != null) {
                File convertedFile = new File(outputPath);
                addAttachment(new VideoAttachment(convertedFile), true);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each permission request code reruns the action that asked for it once access is granted.
        // Only grantResults[0] is checked because every request here asks for a single permission;
        // any nonzero value is a denial, since PERMISSION_GRANTED is 0, and an interrupted request
        // (empty results) counts as one.
        if (requestCode != PERMISSION_CAMERA_IMAGE) {
            // The video code covers both the camera and the storage request from recordVideo, so
            // either denial shows the camera-unavailable message.
            if (requestCode != PERMISSION_CAMERA_VIDEO) {
                if (requestCode != PERMISSION_READ_IMAGES) {
                    if (requestCode != PERMISSION_READ_VIDEOS) {
                        return;
                    }

                    if (grantResults.length == 0 || grantResults[0] != 0) {
                        showSnackbarError(R.string.error_videos_unavailable);
                        return;
                    }

                    pickVideo();
                    return;
                }

                if (grantResults.length == 0 || grantResults[0] != 0) {
                    showSnackbarError(R.string.error_pictures_unavailable);
                    return;
                }

                pickImage();
                return;
            }

            if (grantResults.length == 0 || grantResults[0] != 0) {
                showSnackbarError(R.string.error_camera_unavailable);
                return;
            }

            recordVideo();
            return;
        }
        if (grantResults.length == 0 || grantResults[0] != 0) {
            showSnackbarError(R.string.error_camera_unavailable);
            return;
        }

        launchCameraIntent();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup runs here because findCachedView needs getView() to return the inflated layout.
        // Lookups made before that return null and are not cached.
        super.onViewCreated(view, savedInstanceState);
        setupSiteSpinner();
        setupAttachmentsGrid();
        ImageView moreDetailsInfoImageView = (ImageView) findCachedView(ResourceIds.ViewId.moreDetailsInfoImageView);
        moreDetailsInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                showMoreDetailsDialog();
            }
        });
        AppCompatButton submitButton = (AppCompatButton) findCachedView(ResourceIds.ViewId.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                submitForm();
            }
        });
    }

    /**
     * Maps view ids to views found under the root view. A null lookup result is stored, but it
     * reads as a miss, so the next call searches again.
     */
    private HashMap viewCache;

    /**
     * Called from onDestroyView so a recreated view is not served references into the old layout.
     */
    public void clearViewCache() {
        if (viewCache != null)
            viewCache.clear();
    }

    public View findCachedView(int viewId) {
        if (viewCache == null)
            viewCache = new HashMap();

        View view = (View) viewCache.get(viewId);
        if (view == null) {
            View rootView = getView();

            if (rootView == null)
                return null;

            view = rootView.findViewById(viewId);
            viewCache.put(viewId, view);
        }

        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Attachments do not outlive the view. Each one's local files go through removeLocalFiles
        // before the list is emptied.
        for (Attachment attachment : attachments) {
            attachment.removeLocalFiles(false, false);
        }

        attachments.clear();
        // This runs before clearViewCache because getAttachmentAdapter finds the grid through the
        // cache.
        AttachmentAdapter adapter = getAttachmentAdapter();
        if(adapter != null) { adapter.notifyDataSetChanged(); }
        clearViewCache();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased generic cast never fails at runtime, so the original throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Has only a private constructor and no members, so the static Companion field holds its only
     * instance.
     */
    public static final class Companion {
        private Companion() { }

    }
}
