/*
 * Retrofit form-encoded POST calls whose paths resolve against the base URL set in BTBaseActivity.
 * Each @Field becomes one form pair, and Retrofit leaves a null argument out of the form.
 */
package com.zalratec.btopbase.net;

import com.zalratec.btopbase.module.CaptchaResultEntity;
import com.zalratec.btopbase.module.UserInfoEntity;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface NetWorkServer {
    @FormUrlEncoded
    @POST("captcha")
    Call<CaptchaResultEntity> getCaptcha(@Field("mobile") String mobile, @Field("email") String email, @Field("use") String use);

    @FormUrlEncoded
    @POST("user/email")
    Call<UserInfoEntity> updateEmail(@Field("akey") String akey, @Field("email") String email, @Field("code") String code, @Field("action") String action);
}
