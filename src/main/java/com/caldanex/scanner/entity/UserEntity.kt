package com.caldanex.scanner.entity

/**
 * The user from api/v1/user/info. vip_expired_at is "" for a user who never paid.
 */
class UserEntity {
    var user_id = 0
    var nickname: String? = null
    var is_vip = false
    var vip_expired_at: String? = ""
}
