/*
 * Two single-method callback types, refresh and the nested startServiceData's start.
 */
package com.zenlelix.Models

interface RefreshDataInterface {
    fun refresh()

    interface startServiceData {
        fun start()
    }
}
