/*
 * Holds a mutable order id, starting at 0, and a sign_params string, starting empty.
 */
package com.caldanex.scanner.entity

class OrderEntity {

    var order_id = 0
    var sign_params = ""
}
