package com.sylara.bshop.http;

import com.sylara.bshop.bean.BaseNetBean;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Shorter callback form: a success hands over only the parsed bean, a failure the body and the
 * message. Both are logged by HttpLogCallback first.
 */
public class HttpCallback<T extends BaseNetBean> extends HttpLogCallback<T> {

    @Override
    public void onSuccess2(Request request, Response response, String json, T res) {
        super.onSuccess2(request, response, json, res);
        onSuccess(request, response, res);
    }

    @Override
    public void onFailure2(Request request, Response response, String json, String result) {
        super.onFailure2(request, response, json, result);
        onFailure(request, response, json, result);
    }

    public void onSuccess(Request request, Response response, T res) {
    }

    public void onFailure(Request request, Response response, String json, String message) {
    }
}
