/*
 * Describes a user record whose keys come from UserField. Setters store values through
 * putAttribute, and getters cast them back out of the inherited attributes with as?, so a missing
 * or differently typed value reads as null. getFieldFilter adds company_id to the outgoing network
 * target. fullName joins whichever name parts are present.
 */
package uk.co.zenvinex.android.whatsnew.api

class UserModel : BaseModel() {

    /**
     * company_code is stored as an Int, which matches the companyCode getter; a value stored as a
     * String would read back as null.
     */
    fun setCompanyCode(value: Int?)
        = putAttribute(UserField.COMPANY_CODE.rawValue, value)

    fun setFirstName(value: String?)
        = putAttribute(UserField.FIRST_NAME.rawValue, value)

    fun setLastName(value: String?)
        = putAttribute(UserField.LAST_NAME.rawValue, value)

    fun setEmail(value: String?)
        = putAttribute(UserField.EMAIL.rawValue, value)

    fun setPassword(value: String?)
        = putAttribute(UserField.PASSWORD.rawValue, value)

    fun setPasswordConfirmation(value: String?)
        = putAttribute(UserField.PASSWORD_CONFIRMATION.rawValue, value)

    fun setTelephone(value: String?)
        = putAttribute(UserField.TELEPHONE.rawValue, value)

    fun setJobTitle(value: String?)
        = putAttribute(UserField.JOB_TITLE.rawValue, value)

    enum class UserField(val rawValue: String) {
        ID("id"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        EMAIL("email"),
        PASSWORD("password"),
        PASSWORD_CONFIRMATION("password_confirmation"),
        TELEPHONE("telephone"),
        JOB_TITLE("job_title"),
        COMPANY_ID("company_id"),
        COMPANY_CODE("company_code")
    }

    override fun getModelName(): String = "user"

    override fun getParameterNames() = UserField.values().map { it.rawValue }.toTypedArray()

    val id: Int?
        get() = attributes[UserField.ID.rawValue] as? Int

    val firstName: String?
        get() = attributes[UserField.FIRST_NAME.rawValue] as? String

    val lastName: String?
        get() = attributes[UserField.LAST_NAME.rawValue] as? String

    /**
     * Only NETWORK_OUT gains company_id here, so its handling for CACHE and NETWORK_IN is left to
     * the inherited filter.
     */
    override fun getFieldFilter(): TargetParameters = super.getFieldFilter().apply {
            add(UserField.COMPANY_ID.rawValue, TargetParameters.Target.NETWORK_OUT)
        }

    val email: String?
        get() = attributes[UserField.EMAIL.rawValue] as? String

    val password: String?
        get() = attributes[UserField.PASSWORD.rawValue] as? String

    val passwordConfirmation: String?
        get() = attributes[UserField.PASSWORD_CONFIRMATION.rawValue] as? String

    val telephone: String?
        get() = attributes[UserField.TELEPHONE.rawValue] as? String

    val jobTitle: String?
        get() = attributes[UserField.JOB_TITLE.rawValue] as? String

    val companyId: Int?
        get() = attributes[UserField.COMPANY_ID.rawValue] as? Int

    val companyCode: Int?
        get() = attributes[UserField.COMPANY_CODE.rawValue] as? Int

    /**
     * Joins the parts with one space. With only a last name set, the result is that name alone;
     * with neither set it is null, never an empty string.
     */
    val fullName: String?
        get() {
            // Local copies let the null checks smart-cast, which properties with custom getters do
            // not allow.
            val firstName = firstName
            val lastName = lastName

            val names = mutableListOf<String>()
            if (firstName != null) names.add(firstName)
            if (lastName != null) names.add(lastName)

            if (names.isNotEmpty()) {
                return names.joinToString(" ")
            }
            return null
        }
}
