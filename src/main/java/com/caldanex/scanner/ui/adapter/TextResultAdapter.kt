/*
 * Rebuilds recognized text as one string per item, inserting a newline and four tabs before each
 * new paragraph, found from cumulative per-paragraph word counts.
 */
package com.caldanex.scanner.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.caldanex.scanner.R
import com.caldanex.scanner.entity.TextResultEntity

class TextResultAdapter :
    BaseQuickAdapter<TextResultEntity, BaseViewHolder>(R.layout.item_text_result) {
    //重组段落
    private fun joinParagraphs(entity: TextResultEntity): String {
        //计算段落索引
        val words_result = entity.words_result
        // Each entry is the index where the next paragraph starts. For paragraphs of 3 and 2 words
        // the list is [3, 5], so a break goes before word 3, and 5, equal to the word count, is
        // never reached.
        val indexList = mutableListOf<Int>()
        var idx = 0
        entity.paragraphs_result.forEach { paragraphsEntity ->
            idx += paragraphsEntity.words_result_idx.size
            indexList.add(idx)
        }

        //拼接段落
        indexList.sort()
        val builder = StringBuilder()
        // convert returns early on a null or empty words list, so the words list is non-null here.
        for (i in words_result!!.indices) {
            if (indexList.contains(i)) {
                builder.append("\n\t\t\t\t")
            }

            builder.append(words_result[i].words)
        }

        return builder.toString()
    }

    override fun convert(holder: BaseViewHolder, entity: TextResultEntity?) {
        entity ?: return

        val words = entity.words_result
        if (words.isNullOrEmpty()) {
            return
        }

        holder.setText(R.id.tvContent, joinParagraphs(entity))
    }
}
