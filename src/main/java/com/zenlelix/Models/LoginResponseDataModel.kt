/*
 * The backend's JSON reply: a status, a message and today's message count held as text.
 */
package com.zenlelix.Models

data class LoginResponseDataModel(val status: Int = 0, val message: String = "", val today_Count: String = "0")
