/*
 * Token holder whose nested bean is created eagerly, so it is never null.
 */
package com.caldanex.scanner.entity

/**
 * 获取token实体类
 */
class TokenEntity {
    var token: TokenBean = TokenBean()
    class TokenBean {
        // Empty until assigned; expiry fields start at zero.
        var token: String = ""
        var expired_at: Int = 0
        var refresh_expired_at: Int = 0
    }
}
