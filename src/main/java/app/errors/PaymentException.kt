package app.errors

/** A request that could not be sent, e.g. without a network. */
class PaymentException(message: String) : Exception(message)
