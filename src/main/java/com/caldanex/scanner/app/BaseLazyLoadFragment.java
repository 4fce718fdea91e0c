/*
 * Defers a fragment's data load until it is resumed, visible to the user, and its parent is also
 * visible. onResume and setUserVisibleHint each record their half of the condition and call
 * tryLazyLoad. That method runs loadData at most once per instance and then passes the signal down
 * to visible lazy child fragments, because a child whose own check failed while its parent was
 * hidden would not retry on its own.
 */
package com.caldanex.scanner.app;

import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class BaseLazyLoadFragment extends BaseFragment {
    private boolean isVisibleToUser;
    private boolean isResumed;
    /**
     * Set after the first load and never cleared here, so later resume or visibility changes do
     * not reload.
     */
    private boolean isDataLoaded;

    protected abstract void loadData();

    /**
     * 分发懒加载信号给子 Fragment
     */
    private void dispatchLazyLoadToChildren() {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments.isEmpty()) return;

        for (Fragment child : childFragments) {
            if (child instanceof BaseLazyLoadFragment) {
                BaseLazyLoadFragment lazyChild = (BaseLazyLoadFragment) child;
                // 检查子 Fragment 的可见性，如果也可见，则尝试加载
                if (lazyChild.isVisibleToUser) {
                    lazyChild.tryLazyLoad();
                }
            }
        }
    }

    /**
     * 辅助方法：检查父 Fragment 是否可见
     */
    private boolean isParentVisible() {
        // A lazy parent is judged by its recorded visibility hint and a plain parent by not being
        // hidden.
        Fragment parent = getParentFragment();
        // 如果没有父 Fragment，或者父 Fragment 也是可见的（普通父 Fragment 未隐藏即可见），则返回 true
        return parent == null || (parent instanceof BaseLazyLoadFragment
                ? ((BaseLazyLoadFragment) parent).isVisibleToUser : !parent.isHidden());
    }

    public void tryLazyLoad() {
        if (isResumed && isVisibleToUser && isParentVisible() && !isDataLoaded) {
            loadData();
            // Set only after loadData returns, so if loadData throws the flag stays false and the
            // next trigger retries.
            isDataLoaded = true;

            // 关键：数据加载完成后，将“可见性+加载信号”分发给子 Fragment
            dispatchLazyLoadToChildren();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        tryLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        tryLazyLoad();
    }

}
