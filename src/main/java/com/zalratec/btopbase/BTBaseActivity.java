/*
 * Base Activity whose onCreate builds the Retrofit client once, loads the stored user info, and
 * sets isZh and netErrorNote from the first locale. onConfigurationChanged refreshes both and then
 * calls onLanguageChanged, an empty hook that subclasses override to relabel their views.
 */
package com.zalratec.btopbase;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.zalratec.btopbase.module.UserInfoEntity;
import com.zalratec.btopbase.net.NetWorkServer;
import com.zalratec.btopbase.utils.SPHelper;
import com.zalratec.btopusercenter.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BTBaseActivity extends Activity {
    /**
     * Static, so the first activity created builds it and every later one reuses it; the base URL
     * is read only at that first build.
     */
    protected static NetWorkServer netWorkServer;
    protected final String TAG = getClass().getSimpleName();
    protected UserInfoEntity userInfo;
    protected Resources resources;
    protected boolean isZh;
    protected String netErrorNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        if (netWorkServer == null) {
            netWorkServer = new Retrofit.Builder().baseUrl(resources.getString(R.string.btbase_server_url))
                    .addConverterFactory(GsonConverterFactory.create()).build().create(NetWorkServer.class);
        }
        SPHelper.init(this);
        // Null when no user info has been saved; init on the line above must run first.
        userInfo = SPHelper.getUserInfo();
        setLanguage(resources.getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLanguage(newConfig);
        onLanguageChanged();
    }

    private void setLanguage(Configuration config) {
        // Only the first locale counts, so zh-CN or zh-TW give true and anything else selects the
        // English note.
        isZh = "zh".equals(config.getLocales().get(0).getLanguage());
        netErrorNote = resources.getString(isZh ? R.string.btbase_net_error_zh : R.string.btbase_net_error_en);
    }

    protected void onLanguageChanged() {
    }

    protected void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
