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
    /** Keyed by the page's file, so a reorder keeps each bitmap with its page. */
    private val bitmaps = mutableMapOf<String?, Bitmap>() // 缓存的旋转后的bitmap

    override fun convert(holder: BaseViewHolder, entity: ScannerInfoEntity?) {
        val ivCover = holder.getView<PhotoView>(R.id.ivCover)
        entity ?: return

        // Unrotated items load straight from the crop file. Rotated ones show only a bitmap given
        // through updateBitmap; until then the view is cleared.
        if (entity.degree == 0) {
            val cropPath = entity.cropPath
            Glide.with(mContext).load(cropPath).into(ivCover)
        } else {
            val bitmap = bitmaps[entity.cropPath]
            bitmap?.let {
                Glide.with(mContext).load(it).into(ivCover)
            } ?: Glide.with(mContext).clear(ivCover)
        }
    }

    /**
     * The cached bitmap replaces any earlier one of the page at this position, and the row is
     * rebound to show it.
     */
    fun updateBitmap(bitmap: Bitmap, position: Int) {
        bitmaps[mData[position].cropPath] = bitmap
        notifyItemChanged(position)
    }
}
