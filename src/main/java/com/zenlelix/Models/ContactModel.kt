/*
 * A contact's display name and phone number, with a mutable blocked flag that starts false.
 */
package com.zenlelix.Models

data class ContactModel(val name: String, val phoneNumber: String, var isBlocked: Boolean = false)
