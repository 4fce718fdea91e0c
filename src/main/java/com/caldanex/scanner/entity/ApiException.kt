/*
 * Runtime exception carrying an ErrorEntity and code; its message is the ErrorEntity's message, or
 * null when no ErrorEntity is given.
 */
package com.caldanex.scanner.entity

class ApiException constructor(
    var errorEntity: ErrorEntity?,
    var code: Int
) : RuntimeException(errorEntity?.getMessage()) {
}
