package com.caldanex.scanner.ui.adapter

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.caldanex.scanner.R
import com.caldanex.scanner.entity.ScannerInfoEntity

class ScannerPreviewAdapter :
    BaseQuickAdapter<ScannerInfoEntity, BaseViewHolder>(R.layout.item_scanner_preview) {
    /**
     * Keyed by adapter position, not by entity, so moving or removing items leaves bitmaps
     * attached to the wrong positions.
     */
    private val bitmaps = mutableMapOf<Int, Bitmap>() // 缓存的旋转后的bitmap

    override fun convert(holder: BaseViewHolder, entity: ScannerInfoEntity?) {
        val ivCover = holder.getView<PhotoView>(R.id.ivCover)
        entity ?: return

        // Unrotated items load straight from the crop file. Rotated ones show only a bitmap given
        // through updateBitmap; until then nothing is loaded into the view.
        if (entity.degree == 0) {
            val cropPath = entity.cropPath
            Glide.with(mContext).load(cropPath).into(ivCover)
        } else {
            val bitmap = bitmaps[holder.adapterPosition]
            bitmap?.let {
                Glide.with(mContext).load(it).into(ivCover)
            }
        }
    }

    /**
     * The cached bitmap replaces any earlier one at this position, and the row is rebound to show
     * it.
     */
    fun updateBitmap(bitmap: Bitmap, position: Int) {
        bitmaps[position] = bitmap
        notifyItemChanged(position)
    }
}
