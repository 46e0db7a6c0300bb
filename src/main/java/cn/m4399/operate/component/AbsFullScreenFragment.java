/*
 * Abstract base fragment that adds one step: once the superclass has handled view creation, it
 * passes the hosting activity to StatusBarInsetHelper.adjustActivity.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarInsetHelper.adjustActivity(getActivity());
    }
}
