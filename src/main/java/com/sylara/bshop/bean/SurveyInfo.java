/*
 * Local survey record built from a JSONObject, holding shop, location, progress and review status
 * fields.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import org.json.JSONObject;

@Keep
public class SurveyInfo {
    public Result result;

    @Keep
    public class Result {
        public String address;
        public int industry_type;
        public String latitude;//纬度
        public String longitude;//经度
        public int photo_progress;//图片上传进度
        public int question_progress;//用户输入进度
        public String shop_id;
        public String shop_name;//商户名称
        public int status;//0，1，2，3 为待上传到服务器，待审核/已上传，审核失败，审核成功
        public String time;//更新时间
        /**
         * Defaults to -1; the constructor replaces it whenever it receives a non-null JSONObject.
         */
        public int survey_id = -1;
    }

    /**
     * Always creates result, so it is non-null even for null input, and then survey_id keeps its
     * -1 default. With a JSONObject, optInt gives 0 for a missing survey_id, so -1 appears only
     * for null input. Missing strings become empty strings and missing ints become 0.
     */
    public SurveyInfo(JSONObject json) {
        result = new Result();
        if (json == null) {
            return;
        }
        result.time = json.optString("time");
        result.shop_id = json.optString("shop_id");
        result.shop_name = json.optString("shop_name");
        result.status = json.optInt("status");
        result.survey_id = json.optInt("survey_id");
        result.longitude = json.optString("longitude");
        result.latitude = json.optString("latitude");
        result.photo_progress = json.optInt("photo_progress");
        result.question_progress = json.optInt("question_progress");
        result.industry_type = json.optInt("industry_type");
        result.address = json.optString("address");
    }
}
