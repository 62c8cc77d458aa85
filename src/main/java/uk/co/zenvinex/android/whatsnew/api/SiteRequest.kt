/*
 * Builds and reads a site request as a map of attributes held by BaseModel. Each setter stores a
 * value under the key of a SiteField entry, and each getter reads that key back with a safe cast,
 * so a missing or wrongly typed value yields null. The same keys supply the parameter names
 * reported to the base class.
 */
package uk.co.zenvinex.android.whatsnew.api

/**
 * A request about a single site
 */
class SiteRequest : BaseModel() {

    override fun getModelName(): String {
        return "site_request"
    }

    fun setName(name: String?) {
        putAttribute(SiteField.NAME.value, name)
    }

    fun setAddressLine1(addressLine1: String?) {
        putAttribute(SiteField.ADDRESS_LINE_1.value, addressLine1)
    }

    fun setAddressLine2(addressLine2: String?) {
        putAttribute(SiteField.ADDRESS_LINE_2.value, addressLine2)
    }

    fun setTown(town: String?) {
        putAttribute(SiteField.TOWN.value, town)
    }

    fun setCounty(county: String?) {
        putAttribute(SiteField.COUNTY.value, county)
    }

    fun setPostcode(postcode: String?) {
        putAttribute(SiteField.POSTCODE.value, postcode)
    }

    /**
     * This class has no setter for id, so it reads null unless something else has stored an Int
     * under the id key.
     */
    val id: Int?
        get() = attributes[SiteField.ID.value] as? Int

    val name: String?
        get() = attributes[SiteField.NAME.value] as? String

    val addressLine1: String?
        get() = attributes[SiteField.ADDRESS_LINE_1.value] as? String

    val town: String?
        get() = attributes[SiteField.TOWN.value] as? String

    val county: String?
        get() = attributes[SiteField.COUNTY.value] as? String

    val postcode: String?
        get() = attributes[SiteField.POSTCODE.value] as? String

    /**
     * Reports all seven SiteField keys in declaration order, including id and address_line_2.
     */
    override fun getParameterNames(): Array<String> {
        return SiteField.values().map { it.value }.toTypedArray()
    }

    enum class SiteField (private val key: String) {
        ID("id"),
        NAME("name"),
        ADDRESS_LINE_1("address_line_1"),
        ADDRESS_LINE_2("address_line_2"),
        TOWN("town"),
        COUNTY("county"),
        POSTCODE("postcode");

        val value: String
            get() = key
    }
}
