/*
 * Stateless helpers for a device protocol: AES in ECB mode without padding using hex-string keys,
 * lookup of an auth key and user key id in a DeviceCommand, and conversions between ints, byte
 * arrays and text. encrypt and decrypt both delegate to doCryption, which normalizes the key
 * length, and both turn any failure into a DeviceException. isDecryptionPossible lets callers
 * check block alignment before calling decrypt, since the NoPadding cipher rejects other data
 * lengths.
 */
package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class VanMoofUtil {

    companion object {

        private val TAG: String = BaseUtil.createTag(VanMoofUtil::class.java)

        private const val cryptAlgorithm = "AES"
        private const val cryptInstance = "$cryptAlgorithm/ECB/NoPadding"

        /**
         * Counted in hex characters, so 32 characters decode to a 16-byte AES key.
         */
        val CRYPT_KEY_SIZE = 32 // 2 * AES_BLOCK_SIZE (=16)
        private const val AES_BLOCK_SIZE = 16
        private const val AUTH_KEY_SIZE = AES_BLOCK_SIZE

        /**
         * Only rebuilds BaseUtil's pretty Gson; nothing is registered here itself.
         */
        fun registerGsonTypeAdapters() {
            BaseUtil.rebuildPrettyGson()
        }

        /**
         * Unlike decrypt, this does not check the key length first, so any length doCryption
         * accepts is used. Failures become ENCRYPT_ERROR, with the data length in the message.
         */
        @Throws(DeviceException::class)
        fun encrypt(encryptKey: String, data: ByteArray): ByteArray {
            try {
                return doCryption(encryptKey, Cipher.ENCRYPT_MODE, data)
            } catch (ex: Exception) {
                ex.printStackTrace()
                throw DeviceException(ProgressErrorType.ENCRYPT_ERROR, "data-length: ${data.size}, error: ${ex.message}");
            }
        }

        @Throws(DeviceException::class)
        fun decrypt(decryptKey: String/*HexString*//*per 2 byte*/, data: ByteArray): ByteArray {
            try {
                // The INVALID_PARAMETER exception thrown here is caught by the catch below and
                // rethrown as DECRYPT_ERROR, keeping its text in the message.
                if (decryptKey.length != CRYPT_KEY_SIZE) {
                    throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "decrypt key has not $CRYPT_KEY_SIZE chars (length: ${decryptKey.length})");
                }
                return doCryption(decryptKey, Cipher.DECRYPT_MODE, data)
            } catch (ex: Exception) {
                ex.printStackTrace()
                throw DeviceException(ProgressErrorType.DECRYPT_ERROR, "data-length: ${data.size}, error: ${ex.message}");
            }
        }

        private fun doCryption(cryptKey: String/*HexString*//*per 2 byte*/, cryptMode: Int, data: ByteArray): ByteArray {
            var _key = BaseUtil.hexStringToByteArray(cryptKey)
            LogUtil.v(TAG, "doCryption, cryptMode: $cryptMode, _key-size: ${_key.size}")
            // A 16-byte key passes through unchanged. Other sizes above 16 go to the cipher as
            // they are, and AES accepts only 16, 24 or 32 bytes, so init throws for the rest.
            if (_key.size == 17) {
                // 17 bytes: drop the leading byte
                _key = _key.copyOfRange(1/*inclusive*/, _key.size/*exclusive*/)
            } else if (_key.size < 16) {
                // Shorter keys are left-padded with zero bytes up to 16, with the original bytes
                // kept at the end.
                val newKey = ByteArray(16)
                var i = 16 - _key.size // start position of new-key-array (e.g.: 16 - 5 = 11: start of last 5 elements)
                for (element in _key) {
                    newKey[i] = element
                    i++
                }
                _key = newKey
            }
            // ECB with NoPadding requires the data length to be a multiple of 16; otherwise
            // doFinal throws, and encrypt or decrypt wraps the failure.
            val cipher = Cipher.getInstance(cryptInstance)
            cipher.init(cryptMode, SecretKeySpec(_key, cryptAlgorithm))
            return cipher.doFinal(data)
        }

        /**
         * @return 'true' if decryption of [data] is possible, otherwise 'false'
         */
        fun isDecryptionPossible(data: ByteArray?): Boolean {
            // modulo 16 == 0
            return data?.run { this.size % AES_BLOCK_SIZE == 0 } ?: false
        }

        /**
         * Returns the stringValue of the first action with type 300, or null if there is none;
         * getUserKeyId reads the value of that same action.
         */
        fun getAuthKey(deviceCommand: DeviceCommand): String? {
            // authKey is stored in the string-value of the action with code 300
            for (action: DeviceAction in deviceCommand.actions) {
                if (action.type == 300) {
                    return action.stringValue
                }
            }
            return null
        }

        fun getUserKeyId(deviceCommand: DeviceCommand): Int? {
            // userKeyId is stored in the value of the action with code 300
            for (action: DeviceAction in deviceCommand.actions) {
                if (action.type == 300) {
                    return action.value
                }
            }
            return null
        }

        /**
         * convert a byte-array to a int value in little-endian byte-order.
         */
        fun toIntLittleEndian(bArr: ByteArray): Int {
            // Reads only the first four bytes, and fewer than four throws
            // BufferUnderflowException. For example, bytes 01 00 00 00 give 1.
            val bb = ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN)
            return bb.int
        }

        fun toAsciiString(bArr: ByteArray): String {
            // Decodes as UTF-8, which matches ASCII for bytes below 0x80.
            return String(bArr, Charsets.UTF_8)
        }

        /**
         * Emits big-endian order, the reverse of toIntLittleEndian: 1 becomes [0, 0, 0, 1], which
         * toIntLittleEndian reads back as 16777216.
         */
        fun toByteArray(i: Int): ByteArray {
            return byteArrayOf((i shr 24 and 0xff).toByte(), (i shr 16 and 0xff).toByte(), (i shr 8 and 0xff).toByte(), (i and 0xff).toByte())
        }
    }
}
