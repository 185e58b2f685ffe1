/*
 * Defines the constants of a BLE Wi-Fi provisioning protocol: a service UUID and four
 * characteristic UUIDs, the peripheral name and the notification descriptor, plus two enums that
 * turn numeric result and error codes into named cases. The UUID vals are parsed once from the
 * string vars when the companion object is first used. Reassigning a string var afterwards
 * therefore does not change the matching UUID. The UUID strings differ only in their first group.
 */
package jp.co.talrenix.app.bluetooth

import java.util.UUID

class BLEConsts {
    companion object {
        var WIFI_SVC_UUID_STR: String = "9161b201-1b4b-4727-a3ca-47b35cdcf5c1"
        var WIFI_SVC_WFCMD_UUID_STR: String = "9161b202-1b4b-4727-a3ca-47b35cdcf5c1"
        var WIFI_SVC_WFACT_RES_UUID_STR: String = "9161b203-1b4b-4727-a3ca-47b35cdcf5c1"
        var WIFI_SVC_APSCAN_RES_UUID_STR: String = "9161b204-1b4b-4727-a3ca-47b35cdcf5c1"
        var WIFI_SVC_PROV_DATA_UUID_STR: String = "9161b205-1b4b-4727-a3ca-47b35cdcf5c1"

        val WIFI_SVC_UUID: UUID = UUID.fromString(WIFI_SVC_UUID_STR)
        val WIFI_SVC_WFCMD_UUID : UUID = UUID.fromString(WIFI_SVC_WFCMD_UUID_STR)
        val WIFI_SVC_WFACT_RES_UUID : UUID = UUID.fromString(WIFI_SVC_WFACT_RES_UUID_STR)
        val WIFI_SVC_APSCAN_RES_UUID : UUID = UUID.fromString(WIFI_SVC_APSCAN_RES_UUID_STR)
        val WIFI_SVC_PROV_DATA_UUID : UUID = UUID.fromString(WIFI_SVC_PROV_DATA_UUID_STR)

        val peripheralName : String = "HomeDevice"

        /** The standard Client Characteristic Configuration descriptor, which turns notifications on. */
        val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * The codes form two runs, 0x0001 to 0x000A and 0x0064 to 0x0071, with 0x0068 absent.
     */
    enum class WIFI_ACTION_RESULT(val value: Int)
    {
        COMBO_WIFI_CMD_SCAN_AP_SUCCESS(0x0001),
        COMBO_WIFI_CMD_SCAN_AP_FAIL(0x0002),
        COMBO_WIFI_CMD_FW_BLE_DOWNLOAD_SUCCESS (0x0003),
        COMBO_WIFI_CMD_FW_BLE_DOWNLOAD_FAIL (0x0004),
        COMBO_WIFI_CMD_INQ_WIFI_STATUS_CONNECTED(0x0005),
        COMBO_WIFI_CMD_INQ_WIFI_STATUS_NOT_CONNECTED(0x0006),
        COMBO_WIFI_PROV_DATA_VALIDITY_CHK_ERR(0x0007),
        COMBO_WIFI_PROV_DATA_SAVE_SUCCESS(0x0008),
        COMBO_WIFI_CMD_MEM_ALLOC_FAIL(0x0009),
        COMBO_WIFI_CMD_UNKNOWN_RCV(0x000a),
        COMBO_WIFI_CMD_CALLBACK(0x0064),
        COMBO_WIFI_CMD_SELECTED_AP_SUCCESS(0x0065),
        COMBO_WIFI_CMD_SELECTED_AP_FAIL(0x0066),
        COMBO_WIFI_PROV_WRONG_PW(0x0067),
        COMBO_WIFI_PROV_AP_FAIL(0x0069),
        COMBO_WIFI_PROV_DNS_FAIL_SERVER_FAIL(0x006A),
        COMBO_WIFI_PROV_DNS_FAIL_SERVER_OK(0x006B),
        COMBO_WIFI_PROV_NO_URL_PING_FAIL(0x006C),
        COMBO_WIFI_PORV_NO_URL_PING_OK(0x006D),
        COMBO_WIFI_PROV_DNS_OK_PING_FAIL_N_SERVER_OK(0x006E),
        COMBO_WIFI_PROV_DNS_OK_PING_OK(0x006F),
        COMBO_WIFI_PROV_REBOOT_SUCCESS(0x0070),
        COMBO_WIFI_PROV_DNS_OK_PING_N_SERVER_FAIL(0x0071);

        companion object {
            /**
             * Looks the code up by linear search and falls back to COMBO_WIFI_CMD_SCAN_AP_SUCCESS
             * for any unlisted code. For example, 0x0068 matches no case and so returns
             * SCAN_AP_SUCCESS, which callers cannot tell apart from a real success code of 0x0001.
             */
            fun valueOf(value: Int): WIFI_ACTION_RESULT
                    = values().firstOrNull { it.value == value } ?: COMBO_WIFI_CMD_SCAN_AP_SUCCESS

        }
    }

    enum class BLEError(val value: String){
        ScanError("1001"),
        ConnectError("2001"),
        DiscoverServiceError("2002"),
        WifiSetError("3001");
        companion object {
            /**
             * Compares the decimal text of the number, so valueOf(2001) gives "2001" and returns
             * ConnectError. An unknown code such as 9999 falls back to ScanError.
             */
            fun valueOf(value: Int): BLEError
                    = BLEError.values().firstOrNull { it.value == value.toString() } ?: BLEError.ScanError

        }
    }
}
