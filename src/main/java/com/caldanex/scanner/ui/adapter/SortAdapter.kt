/*
 * Shows each page's crop file as a thumbnail, center-cropped and then rounded at the corners.
 */
package com.caldanex.scanner.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.caldanex.scanner.R
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.util.dp

class SortAdapter : BaseQuickAdapter<ScannerInfoEntity, BaseViewHolder>(R.layout.item_sort) {
    override fun convert(holder: BaseViewHolder, entity: ScannerInfoEntity?) {
        entity ?: return

        val roundedCorners = RoundedCorners(dp(4))
        // CenterCrop runs before RoundedCorners, so the 4 dp rounding is applied to the cropped
        // image's edges.
        val options = RequestOptions().transform(CenterCrop(), roundedCorners)
        Glide.with(mContext)
            .load(entity.cropPath).apply(options).into(holder.getView<ImageView>(R.id.ivCover))
    }
}
