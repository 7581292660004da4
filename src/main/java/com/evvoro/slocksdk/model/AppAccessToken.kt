package com.evvoro.slocksdk.model

/**
 * @实现功能 App Token信息信息类
 */
class AppAccessToken{
    /**
     * Both fields are read-only and stay empty strings unless deserialization fills them.
     */
    val err: String=""
    val token:String=""
}
