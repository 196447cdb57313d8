/*
 * Turns beacon action JSON into BeaconAction or a subclass using the shared Gson instance from
 * BaseUtil. getActionType reads only the numeric type field and falls back to NO_ACTION's value on
 * null, JSON null or any exception. Subclasses such as CCAction are read through parseAction with
 * their own class.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log

open class BeaconAction {

    /**
     * Outside code cannot assign this; it keeps 0, NO_ACTION's value, when the JSON has no type
     * key.
     */
    @SerializedName("type")
    var type: Int = 0
        private set

    enum class Type private constructor(var value: Int) {
        NO_ACTION(0),
        OPEN_CHAYNS_LOCATION(1),
        REQUEST_URL(2),
        LOCAL_PUSH(3),
        CC_ACTION(4)
    }

    companion object {
        private val TAG = BeaconAction::class.java.simpleName

        @JvmStatic
        fun getActionType(action: JsonElement?): Int {
            try {
                if (action != null && !action.isJsonNull) {
                    val parsedAction = parseAction(action, BeaconAction::class.java)
                    if (parsedAction != null) return parsedAction.type
                }
            } catch (exception: Exception) {
                Log.w(TAG, exception, "getActionType failed")
            }

            return Type.NO_ACTION.value
        }

        @JvmStatic
        fun <T : BeaconAction?> parseAction(action: JsonElement?, type: Class<T>): T? {
            if (action != null && !action.isJsonNull) {
                val msgTmp = BaseUtil.gson.fromJson<JsonElement>(action, JsonElement::class.java)
                val m = BaseUtil.gson.fromJson<T>(msgTmp, type)
                return m
            } else {
                return null
            }
        }
    }
}
