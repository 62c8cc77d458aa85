/*
 * Holds a submission's fields as BaseModel attributes keyed by SubmissionField, and keeps its
 * attachments in a separate typed list. setAttributes passes incoming data to the base class and
 * then rebuilds that list from the JSON array stored under "attachments", wrapping each entry as
 * an image, video or generic Attachment. The site getter looks up the site id first among the
 * sites preloaded in SiteRepository and then in the embedded "site" metadata. The field filter
 * adds the attachments and site keys to the base filter with the NETWORK_OUT target.
 */
package uk.co.zenvinex.android.whatsnew.api

import org.json.JSONArray
import org.json.JSONException
import uk.co.zenvinex.android.whatsnew.network.SiteRepository

/**
 * Information about a single submission
 */
class SubmissionRequest : BaseModel() {

    /**
     * Rebuilt from the attachments attribute on each setAttributes call, or replaced directly
     * through setAttachments; null when nothing was parsed.
     */
    private var attachments: List<Attachment>? = null

    override fun getModelName(): String {
        return "submission"
    }

    fun setId(id: Int?) {
        putAttribute(SubmissionField.ID.value, id)
    }

    fun setSiteId(siteId: Int?) {
        putAttribute(SubmissionField.SITE_ID.value, siteId)
    }

    fun setDescription(description: String?) {
        putAttribute(SubmissionField.DESCRIPTION.value, description)
    }

    fun setHasMoreDetails(hasMoreDetails: Boolean?) {
        putAttribute(SubmissionField.HAS_MORE_DETAILS.value, hasMoreDetails)
    }

    val id: Int?
        get() = attributes[SubmissionField.ID.value] as? Int

    val userId: Int?
        get() = attributes[SubmissionField.USER_ID.value] as? Int

    val siteId: Int?
        get() = attributes[SubmissionField.SITE_ID.value] as? Int

    fun getDescription(): String? {
        return attributes[SubmissionField.DESCRIPTION.value] as? String
    }

    fun setAttachments(attachments: List<Attachment>?) {
        this.attachments = attachments
    }

    override fun setAttributes(data: Map<String, Any?>, fromTarget: TargetParameters.Target) {
        super.setAttributes(data, fromTarget)
        // Must run after super.setAttributes, because parseAttachments reads the attributes that
        // call fills in. An absent, empty or malformed array sets the list to null.
        parseAttachments()
    }

    override fun getFieldFilter(): TargetParameters {
        return super.getFieldFilter().apply {
            add(SubmissionField.ATTACHMENTS.value, TargetParameters.Target.NETWORK_OUT)
            add(SubmissionField.SITE_METADATA.value, TargetParameters.Target.NETWORK_OUT)
        }
    }

    override fun getParameterNames(): Array<String> {
        return SubmissionField.values().map { it.value }.toTypedArray()
    }

    val site: SiteModel?
        get() {
            // Returns null when siteId is null or neither source has the site. Example: with
            // siteId 5, no preloaded site with id 5 and a "site" map present, a SiteModel is built
            // from that map.
            siteId?.let { siteId ->
                // check preloaded sites first
                SiteRepository.INSTANCE.getSites().firstOrNull { it.id == siteId }?.let {
                    return it
                }

                // check site metadata
                (attributes[SubmissionField.SITE_METADATA.value] as? Map<*, *>)?.let { rawSiteMetadata ->
                    // convert type
                    val siteMetadata = mutableMapOf<String, Any>()
                    // Keeps only entries with String keys and non-null values, so the map fits the
                    // String-to-Any type that setAttributes takes.
                    rawSiteMetadata.forEach {
                        (it.key as? String)?.let { key ->
                            it.value?.let { value ->
                                siteMetadata[key] = value
                            }
                        }
                    }

                    val site = SiteModel()
                    site.setAttributes(siteMetadata, TargetParameters.Target.NETWORK_IN)

                    return site
                }
            }

            return null
        }

    fun getAttachments(): List<Attachment>? {
        return attachments
    }

    val primaryAttachment: Attachment?
        get() {
            // Only the first image or video attachment is considered; if it has no thumbnail
            // download path, the result is null and later attachments are not tried.
            return attachments?.firstOrNull { it.isImage || it.isVideo }?.let {
                // attachment must have a thumbnail
                if (it.thumbnailDownloadPath != null) {
                    it
                } else null
            }
        }

    private fun parseAttachments() {
        readAttachmentMaps()?.let { attachmentMaps ->
            attachments = attachmentMaps.map { attachmentMap ->
                // start with generic attachment
                var attachment = Attachment(attachmentMap)
                // The generic Attachment is built only to read its type; the same map is then
                // parsed again as the matching subclass.
                if (attachment.isImage) {
                    // parse into image
                    attachment = ImageAttachment(attachmentMap)
                } else if (attachment.isVideo) {
                    // parse into video
                    attachment = VideoAttachment(attachmentMap)
                }

                attachment
            }
        } ?: run {
            attachments = null
        }
    }

    private fun readAttachmentMaps(): List<Map<String, Any?>>? {
        try {
            val jsonArray = attributes[SubmissionField.ATTACHMENTS.value] as? JSONArray
            if (jsonArray != null && jsonArray.length() > 0) {
                val result: MutableList<Map<String, Any?>> = mutableListOf()
                // getJSONObject throws JSONException if any element is not an object, which drops
                // the whole list rather than skipping that element.
                for (i in 0..(jsonArray.length() - 1)) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val jsonMap = mutableMapOf<String, Any?>()
                    jsonObject.keys().forEach { key ->
                        jsonMap[key] = jsonObject[key]
                    }
                    result.add(jsonMap)
                }
                return result
            } else {
                return null
            }
        } catch (e: JSONException) {
            return null
        }
    }

    enum class SubmissionField(private val key: String) {
        ID("id"),
        USER_ID("user_id"),
        SITE_ID("site_id"),
        SITE_METADATA("site"),
        DESCRIPTION("description"),
        ATTACHMENTS("attachments"),
        HAS_MORE_DETAILS("has_more_details");

        val value: String
            get() = key
    }
}
