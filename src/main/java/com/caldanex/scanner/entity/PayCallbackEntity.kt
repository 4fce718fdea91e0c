/*
 * Carries one mutable vip_expired_at string field, which starts out empty.
 */
package com.caldanex.scanner.entity

class PayCallbackEntity {

    var vip_expired_at = ""
}
