/*
 * Base fragment that keeps the attached Context in a field for subclasses and hands view creation
 * to an abstract factory method. mContext is set in onAttach and cleared in onDetach, so it is
 * null outside that window.
 */
package com.caldanex.scanner.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected Context mContext;

    protected final String logTag = this.getClass().getSimpleName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mContext = null;
    }

    /**
     * Subclasses build and return their root view here; onCreateView returns exactly what this
     * gives.
     */
    protected abstract View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * Returns true unless a subclass overrides it; no code in this class reads the value.
     */
    public boolean isLazyLoadEnabled() {
        return true;
    }
}
