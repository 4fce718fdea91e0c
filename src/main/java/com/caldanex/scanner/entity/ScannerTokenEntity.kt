package com.caldanex.scanner.entity

/**
 * 获取token实体
 */
class ScannerTokenEntity {
    //token
    var access_token: String? = null
}
