/*
 * Order-creation response: the nested DataBean holds a long id, a string no and an int type for
 * the new order.
 */
package cn.com.jalranix.lib.bean;

/**
 * 创建订单接口返回
 */

public class OrderCreateBean {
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
        /**
         * id and type are primitives that read 0 when unset, while no reads null, so a check for a
         * missing value differs by field.
         */
        private long id;
        private String no;
        private int type;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getNo() {
            return no;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
