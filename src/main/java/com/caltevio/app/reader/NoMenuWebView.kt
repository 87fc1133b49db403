/*
 * Swaps the platform's text-selection action mode for an inert placeholder, so selection toolbars
 * have nothing to show. Both startActionMode overloads ignore the callback and skip the
 * superclass, so none of the callback's methods are invoked here.
 */
package com.caltevio.app.reader

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView

/**
 * WebView 子类：彻底禁用 Android 默认的文本选择 ActionMode。
 * 通过重写 startActionMode 从源头拦截，返回一个空操作的
 * ActionMode 实例，使菜单永远无法显示。
 */
class NoMenuWebView : WebView {

    /**
     * These mirror WebView's constructors so the view can be built in code or inflated from an XML
     * layout.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    /**
     * Each call creates a new placeholder and shares none.
     */
    override fun startActionMode(callback: ActionMode.Callback): ActionMode {
        return NoActionMode()
    }

    /**
     * The type argument is ignored, so every mode type gets the same inert result.
     */
    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode {
        return NoActionMode()
    }

    private class NoActionMode : ActionMode() {
        override fun setTitle(resId: Int) {}
        override fun setTitle(title: CharSequence) {}
        override fun setSubtitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence) {}
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        /**
         * With no state to tear down, finish has nothing to release.
         */
        override fun finish() {}
        override fun invalidate() {}
        override fun invalidateContentRect() {}
        override fun setCustomView(view: View?) {}
        /**
         * Callers reading the menu receive null and so find no items.
         */
        override fun getMenu(): Menu? = null
        override fun getMenuInflater(): MenuInflater? = null
        override fun getCustomView(): View? = null
        override fun hide(duration: Long) {}
    }
}
