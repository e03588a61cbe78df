package com.norretro.util;

import androidx.appcompat.app.AppCompatActivity;

import xyz.tanwb.airship.view.BasePresenter;

/**
 * 页面基类
 */

public abstract class BasicActivity<T extends BasePresenter> extends AppCompatActivity {

    // 抽象方法
    public abstract void initPresenter();

}
