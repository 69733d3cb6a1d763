/*
 * A single-method callback with sendSms, taking no arguments and returning nothing.
 */
package com.zenlelix.Services

interface SmsSenderInterface {
    fun sendSms()
}
