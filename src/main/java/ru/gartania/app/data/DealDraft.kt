/*
 * Holds a deal in progress; the time and price stay unparsed strings.
 */
package ru.gartania.app.data

data class DealDraft(val what: String, val whenText: String, val price: String)
