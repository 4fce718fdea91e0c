/*
 * Binds one row of a permission list from a manifest permission string, setting the row's icon,
 * name and description. Both storage permissions share one row layout, and location, phone state
 * and camera each get their own.
 */
package com.caldanex.scanner.ui.adapter

import android.Manifest
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.caldanex.scanner.R

class PermissionRequestAdapter :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.list_item_permission_request) {

    /**
     * Both storage permissions map to one row. Unknown items fall through without binding.
     */
    override fun convert(helper: BaseViewHolder, item: String?) {
        when (item) {
            // When both storage strings are in the list, two identical storage rows appear.
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                helper.setImageResource(R.id.iv_icon, R.mipmap.permission_storage)
                    .setText(R.id.tv_name, "储存")
                    .setText(R.id.tv_desc, "为您提供精确的扫描、清理服务")
            }
            Manifest.permission.ACCESS_COARSE_LOCATION -> helper.setImageResource(
                R.id.iv_icon,
                R.mipmap.permission_location
            )
                .setText(R.id.tv_name, "位置")
                .setText(R.id.tv_desc, "为您推荐更多精彩内容")
            Manifest.permission.READ_PHONE_STATE -> helper.setImageResource(
                R.id.iv_icon,
                R.mipmap.permission_phone_state
            )
                .setText(R.id.tv_name, "设备信息")
                .setText(R.id.tv_desc, "判断设备信息，保障您的手机安全")
            Manifest.permission.CAMERA -> helper.setImageResource(R.id.iv_icon, R.mipmap.permission_camera)
                .setText(R.id.tv_name, "相机")
                .setText(R.id.tv_desc, "为您拍摄需要扫描的文档")
        }
    }
}
