package com.caldanex.scanner.util

interface PermissionsListener {
    /**
     * 全部权限被允许
     */
    fun onGranted()

    /**
     * 权限请求完毕,被拒绝的权限列表被返回
     * @param deniedPermissions 被拒绝的权限列表
     * @param neverAskAgain 用户是否选择了再也不提醒
     */
    fun onDenied(deniedPermissions: List<String?>?, neverAskAgain: Boolean)
}
