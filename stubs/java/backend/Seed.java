// Part of the backend stand-in (see BackendServer): its state types, as read from seed.json
// (field names as there) and as the server adds them. Gson fills and writes the fields.
package backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** What seed.json holds; the nested types also hold what the server adds. */
class Seed {
    List<Account> accounts;
    List<Shop> shops;
    List<Order> orders;
    List<Task> tasks;
    List<GoldRecord> goldRecords;
    Map<String, List<String>> orderPictures;
    Map<String, String> qrCodes;
    Update update;
    List<Message> messages;
    JsonObject dialogBanner;
    JsonObject userDialog;
    Map<String, String> pages;
    Map<String, String> appConfig;
    JsonObject home;

    static class Account {
        String name, password, ucid, displayName, role, roleName, phone, inviteCode, wallet, authStatus;
        boolean xmt, mustChangePassword, captcha, noXmtTools;
        int loginCode;
        Question question;
    }

    static class Question {
        String qid, content, answer;
    }

    static class Shop {
        String code, name, addr;
        int industry, exchange;
        /** Home entries of this shop that replace seed.json's, or null. */
        JsonObject home;
    }

    static class Order {
        String shop, status;
        int product, daysAgo, amount;
    }

    /** Also the TASK_INFO reply. */
    static class Task {
        String id, taskName, companyName, shopName, shopAddress, shopLat, shopLng;
        String questionnaireFinishTime, signinTime, signoutTime, taskStatus, photoUrl;
        boolean needSignin, needSignout, answerAfterSignin;
        int questionnaireStatus, signStatus;
    }

    static class GoldRecord {
        String shop, title, gold, time, cornerAddr;
        int invalid;
        boolean exchanged;
    }

    static class Update {
        String version, description, fileName, content, minVersion;
        int isForce;
    }

    static class Message {
        String title;
        long time;
    }

    // ---- State the server makes ----

    static class Session {
        Account account;
        String st, authorization, token;
        boolean active, dialogShown;
    }

    /** Also the SURVEY_DETAIL reply. */
    static class Survey {
        transient String ucid;
        int survey_id, status, photo_progress, question_progress, industry_type;
        String time, shop_id, shop_name, longitude, latitude, address;
    }

    static class Picture {
        final int id;
        final String url;

        Picture(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }
}
