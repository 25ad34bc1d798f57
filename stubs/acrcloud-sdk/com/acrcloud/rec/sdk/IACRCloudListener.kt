// Stand-in for the ACRCloud SDK, which no package registry serves: only the members that
// rai.brirai.util.AcrCloud uses. See ACRCloudClient.kt.
package com.acrcloud.rec.sdk

interface IACRCloudListener {
    fun onResult(acrResultString: String)
    fun onVolumeChanged(v: Double)
}
