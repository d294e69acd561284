package com.alvira.datingapp.network.response

import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorCodesTest {
    // BaseRequest tells errors apart by number: a shared number makes one error act as another
    @Test
    fun everyErrorCodeHasItsOwnNumber() {
        val numbers = ErrorCodes.values().map { it.errorNumber }
        assertEquals(numbers.size, numbers.toSet().size)
    }
}
