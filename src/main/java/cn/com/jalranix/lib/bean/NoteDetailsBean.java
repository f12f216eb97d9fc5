/*
 * Note-detail response in which data is a nested DataBean. It combines note-level values (mkey,
 * position, image URL) with a message count, a collect flag and a NoteInfoBean under info. Callers
 * walk getData() and then getInfo(), and either step can return null.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记详情接口返回
 */

public class NoteDetailsBean {
    private int stateCode;
    private String msg;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String mkey;
        private long position;
        private String imgUrl;
        /**
         * msgNum and collect are boxed, so a missing value is null rather than 0 or false, and
         * unboxing them without a null check throws.
         */
        private Integer msgNum;
        private Boolean collect;
        /**
         * info is the same NoteInfoBean type that NoteSetPwdBean returns as its whole payload.
         */
        private NoteInfoBean info;

        public String getMkey() {
            return mkey;
        }

        public void setMkey(String mkey) {
            this.mkey = mkey;
        }

        public long getPosition() {
            return position;
        }

        public void setPosition(long position) {
            this.position = position;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public Integer getMsgNum() {
            return msgNum;
        }

        public void setMsgNum(Integer msgNum) {
            this.msgNum = msgNum;
        }

        public Boolean getCollect() {
            return collect;
        }

        public void setCollect(Boolean collect) {
            this.collect = collect;
        }

        public NoteInfoBean getInfo() {
            return info;
        }

        public void setInfo(NoteInfoBean info) {
            this.info = info;
        }
    }
}
