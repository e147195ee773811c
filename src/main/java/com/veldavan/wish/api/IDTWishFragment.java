package com.veldavan.wish.api;

import com.veldavan.face.api.IDTWish;

import java.util.List;

/**
 * The wish screen: it shows the wishes, each a list of items to read or answer aloud, and tells
 * its IWishCallBack when the user holds (start) and releases (end) the record button.
 */
public interface IDTWishFragment extends IDTWish {

    void onWishContentUpdate(WishContent wishContent);

    void onWishVerify(int index);

    void onWishItemVerify(int index);

    void onWishItemCompleted(int index);

    void onWishItemReset();

    void onWishStatusEnable();

    void onWishStatusDisable();

    void setWishTriggerCallBack(IWishCallBack callBack);

    void showWaveLoading();

    void hideWaveLoading();

    interface IWishCallBack {
        /** True when a recording started. */
        boolean startRecordWish();

        boolean endRecordWish();
    }

    /** The order is the screen's: its mode tips are picked by ordinal. */
    enum WishMode {
        FOLLOW_READ_MODE("readMode"),
        QA_MODE("qaMode"),
        CODE_MODE("codeMode"),
        REGISTER_MODE("registerMode");

        private final String type;

        WishMode(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    class WishContent {
        private List<Wish> wishes;

        public List<Wish> getWishes() {
            return wishes;
        }

        public void setWishes(List<Wish> wishes) {
            this.wishes = wishes;
        }
    }

    class Wish {
        private String wishTitle;
        private WishMode wishMode;
        private List<Item> content;

        public String getWishTitle() {
            return wishTitle;
        }

        public void setWishTitle(String wishTitle) {
            this.wishTitle = wishTitle;
        }

        public WishMode getWishMode() {
            return wishMode;
        }

        public void setWishMode(WishMode wishMode) {
            this.wishMode = wishMode;
        }

        public List<Item> getContent() {
            return content;
        }

        public void setContent(List<Item> content) {
            this.content = content;
        }
    }

    /** One thing to say; the answer title holds the placeholder %时间% for the seconds given. */
    class Item {
        private String answerType;
        private String question;
        private String answerTitle;
        private int time;

        public String getAnswerType() {
            return answerType;
        }

        public Item setAnswerType(String answerType) {
            this.answerType = answerType;
            return this;
        }

        public String getQuestion() {
            return question;
        }

        public Item setQuestion(String question) {
            this.question = question;
            return this;
        }

        public String getAnswerTitle() {
            return answerTitle;
        }

        public Item setAnswerTitle(String answerTitle) {
            this.answerTitle = answerTitle;
            return this;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
}
