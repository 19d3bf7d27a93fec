// Stand-in for the ad service's banner AdView (an ad service is not rebuilt here): an empty view that
// takes the request and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun loadAd(request: AdRequest) {
    }
}
