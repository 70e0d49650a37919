/*
 * Initializes MMKV storage when the application process starts.
 */
package cn.bd.wap

import android.app.Application

import com.tencent.mmkv.MMKV

class BdApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created.
        MMKV.initialize(this)

    }





}
