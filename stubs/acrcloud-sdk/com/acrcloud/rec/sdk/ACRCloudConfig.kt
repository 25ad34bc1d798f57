// Stand-in for the ACRCloud SDK, which no package registry serves: only the members that
// rai.brirai.util.AcrCloud uses. See ACRCloudClient.kt.
package com.acrcloud.rec.sdk

import android.content.Context

class ACRCloudConfig {
    enum class ACRCloudRecMode { REC_MODE_REMOTE }

    var acrcloudListener: IACRCloudListener? = null
    var context: Context? = null
    var host: String? = null
    var accessKey: String? = null
    var accessSecret: String? = null
    var reqMode: ACRCloudRecMode = ACRCloudRecMode.REC_MODE_REMOTE
}
