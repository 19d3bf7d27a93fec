// Stand-in for the ad service's AdRequest (an ad service is not rebuilt here): a request that asks for nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}
