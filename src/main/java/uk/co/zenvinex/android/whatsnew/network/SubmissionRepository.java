/*
 * Keeps one shared list of submissions in step with a remote API and a local object cache.
 * createSubmission posts a multipart form with attachment files and reports upload progress,
 * updateSubmission sends a PATCH by id, and fetchSubmissions replaces the whole list from the
 * server. All three merge server replies into the list and the cache through callbacks from
 * ApiClient.enqueueJson. fetchSubmissions allows one run at a time and posts begin and end
 * notifications around it. setup loads the list from the cache and clears both the list and the
 * cache when the API client posts its logout notification.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.api.FileRequestBody;
import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.api.ObjectCache;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.errors.AlreadyHasIdError;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.MissingIdError;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;

public final class SubmissionRepository
{
	/**
	 * All state is static, so every caller of this instance sees the same list, cache and fetch
	 * flag.
	 */
	public static final SubmissionRepository INSTANCE = new SubmissionRepository();

	private static final String TAG = SubmissionRepository.class.getSimpleName();
	private static final String BEGIN_FETCHING_ACTION = TAG + ".DID_BEGIN_FETCHING";
	private static final String END_FETCHING_ACTION = TAG + ".DID_END_FETCHING";

	private static final ObjectCache<SubmissionRequest> submissionCache = new ObjectCache<SubmissionRequest>(SubmissionRequest.class, "Submissions");
	/**
	 * Replaced with a new list by fetch, setup and logout, so a reference taken from
	 * getSubmissions may stop reflecting the repository after one of those.
	 */
	private static List<SubmissionRequest> submissions = new ArrayList<>();

	/**
	 * Set only by fetchSubmissions and cleared by its finish callback.
	 */
	private static Call currentCall = null;
	/**
	 * True from the start of a fetch until finish runs; a second fetch in that window fails with
	 * ConcurrentCallError.
	 */
	private static boolean fetching = false;

	private SubmissionRepository()
	{
	}

	/**
	 * Posts a new submission as a multipart form, including the files of its attachments.
	 * Progress is reported as the percentage of attachment bytes sent.
	 */
	public Call createSubmission(final SubmissionRequest submission, final Function1<? super Long, Unit> progress, final Function2<? super SubmissionRequest, ? super Error, Unit> completion)
	{
		if (submission == null)
			throw new IllegalArgumentException("submission");
		if (progress == null)
			throw new IllegalArgumentException("progress");
		if (completion == null)
			throw new IllegalArgumentException("completion");

		Error creationError = null;
		// A submission that already has an id counts as existing, so creation stops here. The
		// completion runs synchronously and null is returned, so callers must accept a null Call.
		if(submission.getId() != null)
		{
			creationError = new AlreadyHasIdError();
			completion.invoke(null, creationError);
			return null;
		}

		MultipartBody.Builder builder = new MultipartBody.Builder();

		// Flattens each top-level entry of the JSON:API map into fields named entry[key], so entry
		// "submission" with key "title" becomes "submission[title]". Only String, Integer and
		// Boolean values are sent; values of any other type, and nulls, are left out.
		for(Object objEntry : submission.getJsonApiMap().keySet())
		{
			String entry = (String)objEntry;
			Map<String, Object> json = (Map<String, Object>) submission.getJsonApiMap().get(entry);
			if (json == null)
				continue;

			Set<String> keySet = json.keySet();
			if (keySet == null)
				continue;

			for (String key : keySet) {
				String fieldName = entry + "[" + key + "]";
				Object obj = json.get(key);
				String s = null;

				if (obj instanceof String) {
					s = (String) obj;
				} else if (obj instanceof Integer) {
					s = obj.toString();
				} else if (obj instanceof Boolean) {
					boolean b = (Boolean) obj;
					s = b ? "true" : "false";
				}
				if (s != null)
					builder.addFormDataPart(fieldName, s);
			}
		}

		// byte counters shared by the progress callbacks of all attachment bodies
		final long[] totalBytes = {0L};
		// Every part is added before the request is built, so totalBytes is complete before any
		// upload progress is reported.
		final long[] uploadedBytes = {0L};
		List<Attachment> attachments = submission.getAttachments();
		if (attachments != null)
		{
			for (Attachment attachment : attachments)
			{
				File file = attachment.getOriginalFile();
				// An attachment without an existing file is skipped rather than reported as an
				// error.
				if (file == null || !file.exists())
					continue;

				String mimeType = attachment.getMimeType();
				// The MIME type falls back from the attachment, to AttachmentManager's guess from
				// the file, to application/octet-stream.
				if (mimeType == null)
					mimeType = AttachmentManager.INSTANCE.getMimeType(file);
				if (mimeType == null)
					mimeType = "application/octet-stream";

				// Each file uses the field name attachments[], so the server receives the files as
				// one array.
				Headers headers = Headers.of(MapsKt.mapOf(new Pair[]{TuplesKt.to("Content-Disposition",
						"form-data; name=\"attachments[]\"; filename=\"" + file.getName() + "\"")}));
				FileRequestBody fileBody = new FileRequestBody(file, mimeType, new Function1<Long, Unit>()
				{
					@Override
					public Unit invoke(Long bytesWritten)
					{
						uploadedBytes[0] += bytesWritten;
						// Each callback value is added as a delta to a counter shared by all
						// files. The percentage therefore spans every attachment: with files of
						// 1000 and 3000 bytes (4000 total), 1000 written from each gives
						// 2000/4000*100 = 50.
						progress.invoke((long) ((float) uploadedBytes[0] / totalBytes[0] * 100));
						return Unit.INSTANCE;
					}
				});
				totalBytes[0] += fileBody.contentLength();
				builder.addPart(headers, fileBody);
			}
		}

		ApiClient client = ApiClient.INSTANCE;
		MultipartBody body = builder.build();
		// A null request means no URL could be built; the completion then gets UrlGenerationError
		// synchronously.
		Request request = client.buildRequest("/submissions", null, body, ApiClient.HttpMethod.POST);
		if (request == null)
		{
			creationError = new UrlGenerationError();
			completion.invoke(null, creationError);
			return null;
		}

		return ApiClient.INSTANCE.enqueueJson(request, progress, new Function2<Object, Error, Unit>()
		{
			@Override
			public Unit invoke(Object response, Error error)
			{
				if (error != null)
				{
					completion.invoke(null, error);
					return Unit.INSTANCE;
				}
				if (!(response instanceof JSONObject))
				{
					completion.invoke(null, new ResponseCastError());
					return Unit.INSTANCE;
				}

				// The reply is merged into the caller's own submission object, so that object
				// gains the server-assigned id.
				submission.setAttributesFromJson((JSONObject) response, TargetParameters.Target.NETWORK_IN);
				Integer id = submission.getId();
				// A failed cache save is only logged; the completion still reports success.
				if (id != null && !submissionCache.saveById(submission, id))
				{
					Log.d(TAG, "Could not cache submission with id '" + id + "' after creating.");
				}

				// Compares ids so an id already in the list is not added twice. A null id matches
				// any listed entry whose id is also null.
				boolean alreadyListed = false;
				for (SubmissionRequest existing : submissions)
				{
					if (Intrinsics.areEqual(existing.getId(), id))
					{
						alreadyListed = true;
						break;
					}
				}
				if (!alreadyListed)
					submissions.add(submission);

				completion.invoke(submission, null);
				return Unit.INSTANCE;
			}
		});
	}

	public Call updateSubmission(final SubmissionRequest submission, final Function2<? super SubmissionRequest, ? super Error, Unit> completion)
	{
		if (submission == null)
			throw new IllegalArgumentException("submission");
		if (completion == null)
			throw new IllegalArgumentException("completion");

		// A PATCH is addressed by id, so without one the call fails synchronously with
		// MissingIdError.
		Integer id = submission.getId();
		if (id == null)
		{
			completion.invoke(null, new MissingIdError());
			return null;
		}

		Request request = ApiClient.INSTANCE.tokenJsonRequest("/submissions/" + id, null, submission.getNetworkJson(), ApiClient.HttpMethod.PATCH);
		if (request == null)
		{
			completion.invoke(null, new UrlGenerationError());
			return null;
		}

		// The bitmask 2 makes the Kotlin default method use ApiClient's default for the progress
		// parameter in place of the null passed here.
		return ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new Function2<Object, Error, Unit>()
		{
			@Override
			public Unit invoke(Object response, Error error)
			{
				if (error != null)
				{
					completion.invoke(null, error);
					return Unit.INSTANCE;
				}
				if (!(response instanceof JSONObject))
				{
					completion.invoke(null, new ResponseCastError());
					return Unit.INSTANCE;
				}

				submission.setAttributesFromJson((JSONObject) response, TargetParameters.Target.NETWORK_IN);
				Integer updatedId = submission.getId();
				if (updatedId != null)
				{
					// Finds the list position of the updated id and replaces that entry, or
					// appends if none is found. When the reply leaves no id, the list and the
					// cache are left as they were, but success is still reported.
					int index = -1;
					int position = 0;
					for (SubmissionRequest existing : submissions)
					{
						if (Intrinsics.areEqual(existing.getId(), updatedId))
						{
							index = position;
							break;
						}
						position++;
					}
					if (index >= 0)
						submissions.set(index, submission);
					else
						submissions.add(submission);

					if (!submissionCache.saveById(submission, updatedId))
					{
						Log.d(TAG, "Could not cache submission with id '" + updatedId + "' after updating.");
					}
				}

				completion.invoke(submission, null);
				return Unit.INSTANCE;
			}
		}, 2, null);
	}

	/**
	 * Exposes the end notification name so observers can react when a fetch finishes; the begin
	 * name stays private.
	 */
	public final String getEndFetchingAction()
	{
		return END_FETCHING_ACTION;
	}

	public final void fetchSubmissions(final Function2<? super List<SubmissionRequest>, ? super Error, Unit> completion)
	{
		if (completion == null)
			throw new IllegalArgumentException("completion");

		if (fetching)
		{
			completion.invoke(null, new ConcurrentCallError());
			return;
		}

		fetching = true;
		NotificationCenter.postNotification$default(NotificationCenter.INSTANCE, BEGIN_FETCHING_ACTION, null, 2, null);

		// ends the fetch before handing the result to the caller
		final Function2<List<SubmissionRequest>, Error, Unit> finish = new Function2<List<SubmissionRequest>, Error, Unit>()
		{
			@Override
			public Unit invoke(List<SubmissionRequest> result, Error error)
			{
				currentCall = null;
				fetching = false;
				NotificationCenter.postNotification$default(NotificationCenter.INSTANCE, INSTANCE.getEndFetchingAction(), null, 2, null);
				completion.invoke(result, error);
				return Unit.INSTANCE;
			}
		};

		// Bitmask 14 selects the defaults for the three parameters after the path.
		Request request = ApiClient.jsonRequest$default(ApiClient.INSTANCE, "/submissions/all", null, null, null, 14, null);
		if (request == null)
		{
			finish.invoke(null, new UrlGenerationError());
			return;
		}

		currentCall = ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new Function2<Object, Error, Unit>()
		{
			@Override
			public Unit invoke(Object response, Error error)
			{
				if (error != null)
				{
					finish.invoke(null, error);
					return Unit.INSTANCE;
				}
				// Any response that is not an array, or cannot be parsed into a list, ends as
				// ResponseCastError.
				if (response instanceof JSONArray)
				{
					List<SubmissionRequest> list = ApiClient.INSTANCE.parseModels(SubmissionRequest.class, (JSONArray) response);
					if (list != null)
					{
						// The list is replaced by a mutable copy of the parsed result, not merged
						// with it.
						submissions = CollectionsKt.toMutableList(list);
						// cache entries are keyed by the submission id
						submissionCache.saveAll(list, new Function1<SubmissionRequest, String>()
						{
							@Override
							public String invoke(SubmissionRequest submission)
							{
								Integer id = submission.getId();
								// The id becomes a decimal string key, so id 42 is stored under
								// "42".
								return id != null ? String.valueOf(id.intValue()) : null;
							}
						});
						finish.invoke(list, null);
						return Unit.INSTANCE;
					}
				}
				finish.invoke(null, new ResponseCastError());
				return Unit.INSTANCE;
			}
		}, 2, null);
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller alter the repository's state.
	 */
	public final List<SubmissionRequest> getSubmissions()
	{
		return submissions;
	}

	public final boolean isFetching()
	{
		return fetching;
	}

	/**
	 * Until this runs, the list starts empty and logout does not clear anything. A missing
	 * application context is only logged.
	 */
	public final void setup()
	{
		if (ContextHolder.Companion.getContext() == null)
		{
			Log.e(TAG, "The application context is not yet available! This may lead to application instability!");
		}

		// drops cached and loaded submissions whenever the API client posts this notification
		NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLogoutAction(), new Function1<Map<String, ?>, Unit>()
		{
			@Override
			public Unit invoke(Map<String, ?> userInfo)
			{
				submissionCache.clear();
				submissions = new ArrayList<>();
				return Unit.INSTANCE;
			}
		});

		List<SubmissionRequest> cached = submissionCache.readAll();
		// A null result from readAll leaves an empty list.
		submissions = cached != null ? CollectionsKt.toMutableList(cached) : new ArrayList<SubmissionRequest>();
	}
}
