/*
 * Response describing a task at a shop: sign-in and sign-out requirements and times, questionnaire
 * status, shop name and address, and coordinates kept as strings. The status codes are listed
 * beside signStatus and questionnaireStatus.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class TaskInfoBean extends BaseNetBean {
    public TaskInfoDataBean data;

    @Keep
    public class TaskInfoDataBean implements Serializable{
        public boolean answerAfterSignin;//	答卷是否在签到后
        public String  companyName;//	公司名称
        public boolean needSignin;//	是否需要签到
        public boolean needSignout;//是否需要签出
        public String  questionnaireFinishTime;//	问卷完成时间
        public int     questionnaireStatus;//	问卷状态：0未填写，1已填写，2审核中，3已通过，4未通过
        public String  shopAddress;//	商户地址
        public String  shopLat;//	商户纬度
        public String  shopLng;//	商户经度
        public String  shopName;//	商户名称
        public int     signStatus;//		签到、签出、完成、错过状态：0未签到，1已签到，2已完成，3错过，4已错过
        public String  signinTime;//	签到时间
        public String  signoutTime;//	签出时间
        public String  taskName;//		任务名称
        /**
         * taskStatus is a string, unlike the integer status fields above.
         */
        public String  taskStatus;//	任务状态
    }
}
