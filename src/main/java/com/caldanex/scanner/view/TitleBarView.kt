package com.caldanex.scanner.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/**
 * The screens' title bar: a Toolbar that ActivityLifecycleCallbacksImpl installs as the support
 * action bar (with back on its navigation icon). The title is set with setTitle.
 */
class TitleBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs)
