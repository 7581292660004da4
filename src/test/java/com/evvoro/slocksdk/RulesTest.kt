/*
 * Checks rules that need no network or lock: DeviceKey's validity window, its use permission and
 * bind checks, the device name format, hex conversion, and how ApiResult reads a response body.
 * Each test builds its inputs directly.
 */
package com.evvoro.slocksdk

import com.evvoro.slocksdk.dal.ApiResult
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.ConversionCharacter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.ParseException

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The defaults, years 1111 and 9999, give a key that is neither before nor after its window,
     * so each case moves only one end.
     */
    private fun key(start: String = "1111-01-01 00:00:00", expire: String = "9999-01-01 00:00:00") =
        DeviceKey().apply { startTime = start; expireTime = expire }

    @Test
    fun effectTimeSentinelsAndChecks() {
        val open = key()
        assertFalse(open.isEKeyBeforeEffectTime())
        assertFalse(open.isEKeyAfterEffectTime())
        assertTrue(key(start = "2999-01-01 00:00:00").isEKeyBeforeEffectTime())
        assertFalse(key(start = "2000-01-01 00:00:00").isEKeyBeforeEffectTime())
        assertTrue(key(expire = "2000-01-01 00:00:00").isEKeyAfterEffectTime())
        assertFalse(key(expire = "2999-01-01 00:00:00").isEKeyAfterEffectTime())
        // A malformed time, such as "soon" or an empty start, must throw ParseException to the
        // caller rather than count as inside or outside the window.
        assertThrows { key(expire = "soon").isEKeyAfterEffectTime() }
        assertThrows { key(start = "").isEKeyBeforeEffectTime() }
    }

    private fun assertThrows(block: () -> Unit) {
        try { block() } catch (e: ParseException) { return }
        throw AssertionError("a malformed time must reach the caller")
    }

    @Test
    fun usePermissionIsTheSecondKeyTypeFlag() {
        // Use permission follows the second character of keyTypes: "01" grants it and "10" does
        // not.
        assertTrue(DeviceKey().apply { keyTypes = "01" }.isEkeyHasUsePermission())
        assertFalse(DeviceKey().apply { keyTypes = "10" }.isEkeyHasUsePermission())
    }

    @Test
    fun bindInfoIsCheckedOnlyWhenReceiptIsNeeded() {
        val dk = DeviceKey().apply { needBindImsi = true; needBindPhone = true; bindImsi = "imsi"; bindPhone = "phone" }
        // Without useNeedReceive the bind data is ignored and any phone and IMSI match. Once it is
        // set, each bind the key requires must match, and clearing needBindPhone drops the phone
        // check.
        assertTrue(dk.isBindInfoMatch("other", "other"))
        dk.useNeedReceive = true
        assertTrue(dk.isBindInfoMatch("phone", "imsi"))
        assertFalse(dk.isBindInfoMatch("phone", "other"))
        assertFalse(dk.isBindInfoMatch("other", "imsi"))
        dk.needBindPhone = false
        assertTrue(dk.isBindInfoMatch("other", "imsi"))
    }

    @Test
    fun deviceNamesNeedAPrefixAndSixCharacters() {
        // "Sk0001" passes with six characters, while "Sk001" and "Slock" fail with five.
        // "Lock000001" fails on its prefix.
        assertTrue(DeviceKey.isValidEvvoroDevice("Slock000001"))
        assertTrue(DeviceKey.isValidEvvoroDevice("Sk0001"))
        assertFalse(DeviceKey.isValidEvvoroDevice("Slock"))
        assertFalse(DeviceKey.isValidEvvoroDevice("Sk001"))
        assertFalse(DeviceKey.isValidEvvoroDevice("Lock000001"))
    }

    @Test
    fun hexKeysReadInEitherCase() {
        // The negative bytes -0x5B and -0x01 are A5 and FF. The round trip checks that whatever
        // case bytesToHexString writes reads back as the same bytes.
        val key = byteArrayOf(0x0F, 0x1E, -0x5B, -0x01)
        assertArrayEquals(key, ConversionCharacter.hexStringToByte("0F1EA5FF"))
        assertArrayEquals(key, ConversionCharacter.hexStringToByte(ConversionCharacter.bytesToHexString(key)))
    }

    @Test
    fun apiResultReadsErrAndMsg() {
        val ok = ApiResult("""{"err":0,"msg":"ok"}""")
        assertTrue(ok.isSuccess)
        assertEquals("ok", ok.msg)
        val failed = ApiResult("""{"err":3}""")
        assertFalse(failed.isSuccess)
        assertEquals(3, failed.err)
        assertNull(failed.msg)
        // err falls back to -999 when the body is empty, is not JSON or has no err field. A
        // missing msg reads as null.
        for (body in listOf("", "<html>", """{"msg":"no err"}""")) {
            assertEquals(-999, ApiResult(body).err)
        }
    }
}
