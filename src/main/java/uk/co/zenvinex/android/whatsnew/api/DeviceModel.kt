/*
 * Describes a device record whose keys come from DeviceField. Setters store push, name and version
 * values through putAttribute, and getters cast id, user id and authentication token back out of
 * attributes.
 */
package uk.co.zenvinex.android.whatsnew.api

class DeviceModel : BaseModel() {

    fun setPushToken(value: String?)
        = putAttribute(DeviceField.PUSH_TOKEN.rawValue, value)

    fun setPushType(value: String?)
        = putAttribute(DeviceField.PUSH_TYPE.rawValue, value)

    override fun getModelName(): String = "device"

    override fun getParameterNames() = DeviceField.values().map { it.rawValue }.toTypedArray()

    fun setName(value: String?)
        = putAttribute(DeviceField.NAME.rawValue, value)

    /**
     * as? Int gives null when the key is absent or holds a value of another type, so callers
     * cannot tell these cases apart.
     */
    val id: Int?
        get() = attributes[DeviceField.ID.rawValue] as? Int

    fun setVersion(value: String?)
        = putAttribute(DeviceField.VERSION.rawValue, value)

    val userId: Int?
        get() = attributes[DeviceField.USER_ID.rawValue] as? Int

    val authenticationToken: String?
        get() = attributes[DeviceField.AUTHENTICATION_TOKEN.rawValue] as? String

    /**
     * Adds authentication_token to the CACHE and NETWORK_OUT targets on top of the inherited
     * filter; addAll skips a name already listed for a target, so no duplicate appears.
     */
    override fun getFieldFilter(): TargetParameters = super.getFieldFilter().apply {
            addAll(DeviceField.AUTHENTICATION_TOKEN.rawValue,
                arrayOf(TargetParameters.Target.CACHE,
                    TargetParameters.Target.NETWORK_OUT))
        }

    enum class DeviceField(val rawValue: String) {
        ID("id"),
        USER_ID ("user_id"),
        AUTHENTICATION_TOKEN ("authentication_token"),
        PUSH_TOKEN("push_token"),
        PUSH_TYPE("push_type"),
        NICE_NAME("nice_name"),
        NAME("name"),
        VERSION("version")
    }
}
