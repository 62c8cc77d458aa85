/*
 * Describes a site record: SiteField lists nine raw keys, which getParameterNames reports under
 * the model name "site". Only id, project id and name have typed getters over the inherited
 * attributes.
 */
package uk.co.zenvinex.android.whatsnew.api

class SiteModel : BaseModel() {
    enum class SiteField(val rawValue: String) {
        ID("id"),
        COMPANY_ID("company_id"),
        PROJECT_ID("project_id"),
        NAME("name"),
        ADDRESS_LINE_1("address_line_1"),
        ADDRESS_LINE_2("address_line_2"),
        TOWN("town"),
        COUNTY("county"),
        POSTCODE("postcode")
    }

    override fun getModelName(): String = "site"

    override fun getParameterNames(): Array<String> = SiteField.values().map { it.rawValue }.toTypedArray()

    val id: Int?
        get() = attributes[SiteField.ID.rawValue] as? Int

    val projectId: String?
        get() = attributes[SiteField.PROJECT_ID.rawValue] as? String

    val name: String?
        get() = attributes[SiteField.NAME.rawValue] as? String
}
