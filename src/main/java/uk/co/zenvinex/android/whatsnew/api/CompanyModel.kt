/*
 * Exposes a company record's id and name as typed reads from the inherited attributes map, keyed
 * by CompanyField raw strings under the model name "company".
 */
package uk.co.zenvinex.android.whatsnew.api

class CompanyModel : BaseModel() {

    enum class CompanyField(val rawValue: String) {
        ID("id"),
        NAME("name")
    }

    override fun getModelName(): String = "company"

    override fun getParameterNames(): Array<String> = CompanyField.values().map { it.rawValue }.toTypedArray()

    val id: Int?
        get() = attributes[CompanyField.ID.rawValue] as? Int

    val name: String?
        get() = attributes[CompanyField.NAME.rawValue] as? String
}
