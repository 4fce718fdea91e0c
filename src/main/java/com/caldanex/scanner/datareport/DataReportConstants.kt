package com.caldanex.scanner.datareport

/**
 * 数据上报常量类
 */
object DataReportConstants {
    // ==================== 分享弹框点击事件 ====================
    /** 分享弹框 - 显示 */
    const val SHARE_DIALOG_SHOW = "app_share_dialog_show"

    /** 分享弹框 - 切换水印按钮点击 */
    const val SHARE_DIALOG_WATERMARK_CLICK = "app_share_dialog_watermark_click"
    
    /** 分享弹框 - 关闭按钮点击 */
    const val SHARE_DIALOG_CLOSE_CLICK = "app_share_dialog_close_click"
    
    /** 获取分享弹框选项点击事件 key */
    fun getShareWxClickKey(index: Int): String {
        // Always returns the WeChat click key, the same string as SHARE_DIALOG_WX_CLICK below.
        return "app_share_dialog_wx_click"
    }
    
    /** 分享弹框 - 微信图标点击 */
    const val SHARE_DIALOG_WX_CLICK = "app_share_dialog_wx_click"
    
    /** 分享弹框 - QQ 图标点击 */
    const val SHARE_DIALOG_QQ_CLICK = "app_share_dialog_qq_click"
    
    /** 分享弹框 - 更多图标点击 */
    const val SHARE_DIALOG_MORE_CLICK = "app_share_dialog_more_click"

    /** The click event of a share target: 1 WeChat, 2 QQ, anything else the system's chooser */
    fun getShareEvent(target: Int): String = when (target) {
        1 -> SHARE_DIALOG_WX_CLICK
        2 -> SHARE_DIALOG_QQ_CLICK
        else -> SHARE_DIALOG_MORE_CLICK
    }
    
    // ==================== 修改名称弹框相关 ====================
    /** 修改名称弹框 - 显示 */
    const val EDIT_NAME_DIALOG_SHOW = "app_edit_name_dialog_show"

    /** 修改名称弹框 - 取消按钮点击 */
    const val EDIT_NAME_DIALOG_CANCEL_CLICK = "app_edit_name_dialog_cancel_click"
    
    /** 修改名称弹框 - 确定按钮点击 */
    const val EDIT_NAME_DIALOG_CONFIRM_CLICK = "app_edit_name_dialog_confirm_click"
    
    /** 修改名称弹框 - 清除按钮点击 */
    const val EDIT_NAME_DIALOG_CLEAR_CLICK = "app_edit_name_dialog_clear_click"
    
    // ==================== 页面名称 ====================
    /** 欢迎页 */
    const val WELCOME_PAGE = "app_welcome_page"
    
    /** 主页面（拍照选图） */
    const val MAIN_PAGE = "app_main_page"

    /** 图片预览页面 */
    const val IMAGE_PREVIEW_PAGE = "app_image_preview_page"

    /** 排序页面 */
    const val SORT_PAGE = "app_sort_page"

    /** 剪切页面 */
    const val CROP_PAGE = "app_crop_page"

    /** pdf结果页面 */
    const val PDF_RESULT_PAGE = "app_pdf_result_page"

    /** 文字结果页面 */
    const val TEXT_RESULT_PAGE = "app_text_result_page"
    
    /** 表格结果页面 */
    const val GRID_RESULT_PAGE = "app_grid_result_page"
    
    /** 分享弹框 */
    const val SHARE_DIALOG = "app_share_dialog"
    
    /** 修改名称弹框 */
    const val EDIT_NAME_DIALOG = "app_edit_name_dialog"

    /** 启动页 - 权限弹窗 */
    const val STARTUP_PERMISSION_DIALOG = "app_startup_permission_dialog"

    /** 启动页 - 权限弹窗 - 允许按钮点击 */
    const val STARTUP_PERMISSION_DIALOG_CLICK = "app_startup_permission_dialog_click"

    /** 启动页 - 权限弹窗 - 取消按钮点击 */
    const val STARTUP_PERMISSION_DIALOG_CANCEL_CLICK = "app_startup_permission_dialog_cancel_click"

    /** 启动页 - 权限配置弹窗 - 允许按钮点击 */
    const val STARTUP_PERMISSION_CONFIG_DIALOG_CLICK = "app_startup_permission_config_dialog_click"

    /** 启动页 - 权限配置弹窗 - 取消按钮点击 */
    const val STARTUP_PERMISSION_CONFIG_DIALOG_CANCEL_CLICK = "app_startup_permission_config_dialog_cancel_click"

    // ==================== 主页面（拍照选图）点击事件 ====================
    /** 主页面 - 打开/关闭闪光灯 */
    const val MAIN_FLASH_CLICK = "app_main_flash_click"
    
    /** 主页面 - 打开/关闭网格线 */
    const val MAIN_GRID_LINE_CLICK = "app_main_grid_line_click"
    
    /** 主页面 - 切换表格识别 */
    const val MAIN_SCANNER_GRID_CLICK = "app_main_scanner_grid_click"
    
    /** 主页面 - 切换文字识别 */
    const val MAIN_SCANNER_TEXT_CLICK = "app_main_scanner_text_click"
    
    /** 主页面 - 切换 PDF 识别 */
    const val MAIN_SCANNER_PDF_CLICK = "app_main_scanner_pdf_click"
    
    /** 主页面 - 选择图片始终按钮点击*/
    const val MAIN_SELECT_PICTURE_CLICK = "app_main_select_picture_click"
    
    /** 主页面 - 拍照 */
    const val MAIN_CAMERA_CAPTURE_CLICK = "app_main_camera_capture_click"
    
    /** 主页面 - 窗选/多选始终按钮点击*/
    const val MAIN_CAMERA_MULTI_CLICK = "app_main_camera_multi_click"

    // ==================== 预览页点击事件（结果页为表格/文字/PDF） ====================
    /** 预览页 - 向左旋转 */
    const val PREVIEW_ROTATE_LEFT_CLICK = "app_preview_rotate_left_click"
    
    /** 预览页 - 向右旋转 */
    const val PREVIEW_ROTATE_RIGHT_CLICK = "app_preview_rotate_right_click"
    
    /** 预览页 - 切图 */
    const val PREVIEW_CROP_CLICK = "app_preview_crop_click"
    
    /** 预览页 - 下一步点击 */
    const val PREVIEW_NEXT_CLICK = "app_preview_next_click"
    
    /** 预览页 - 排序点击 */
    const val PREVIEW_SORT_CLICK = "app_preview_sort_click"

    // ==================== 排序页点击事件 ====================
    /** 排序页点击事件 */
    const val SORT_CONFIRM_CLICK = "app_sort_confirm_click"

    // ==================== 剪切页点击事件 ====================
    /** 剪切页 - 一键剪切点击 */
    const val CROP_AUTO_CLICK = "app_crop_auto_click"
    /** 剪切页 - 保存点击 */
    const val CROP_SAVE_CLICK = "app_crop_save_click"

    // ==================== pdf结果页点击事件 ====================
    /** pdf结果页点击事件 */
    const val PDF_RESULT_EXPORT_CLICK = "app_pdf_result_export_click"
    /**
     * PDF result page - rename click. The string value, not the constant name, is what saveRecord
     * stores as the event field and what gets uploaded. Changing the text changes the reported
     * key.
     */
    const val PDF_RESULT_EDIT_NAME_CLICK = "app_pdf_result_edit_name_click"

    // ==================== 文字结果页点击事件 ====================
    /** 文字结果页点击事件 */
    const val TEXT_RESULT_COPY_CLICK = "app_text_result_copy_click"
    /**
     * Text result page - export click. Keys follow the "app_<page>_<action>_click" pattern used
     * across this object. Keep new keys in that shape and unique, because records are told apart
     * only by this string.
     */
    const val TEXT_RESULT_EXPORT_CLICK = "app_text_result_export_click"
    /**
     * Text result page - rename click. This mirrors the PDF and grid rename keys but carries its
     * own page prefix, so the three can be counted separately.
     */
    const val TEXT_RESULT_EDIT_NAME_CLICK = "app_text_result_edit_name_click"

    // ==================== 表格结果页点击事件 ====================
    /** 表格结果页点击事件 */
    const val GRID_RESULT_EXPORT_CLICK = "app_grid_result_export_click"
    /**
     * Grid result page - rename click. All three result pages have an export key and a rename key,
     * and only the text page adds a copy key.
     */
    const val GRID_RESULT_EDIT_NAME_CLICK = "app_grid_result_edit_name_click"

}
