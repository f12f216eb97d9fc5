/*
 * Request body for asking Huawei Cloud IAM for a temporary AK/SK. The body is built from the
 * inside out. Each initX() returns a new object that is not attached to anything, so the caller
 * must still pass it to the matching setX. For example: initToken, then setDuration_seconds,
 * setToken and setMethods, then setIdentity, then setAuth. A level that is never set stays null in
 * the body.
 */
package cn.com.jalranix.obslib.bean;

import java.util.List;

/**
 * 华为云IAM获取临时AK/SK的请求体：
 * {"auth":{"identity":{"methods":["token"],"token":{"duration_seconds":N}}}}
 */
public class IAMSecurityTokenBean {
    private Auth auth;

    public Auth initAuth() {
        return new Auth();
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public static class Auth {
        private Identity identity;

        public Identity initIdentity() {
            return new Identity();
        }

        public void setIdentity(Identity identity) {
            this.identity = identity;
        }

        public static class Identity {
            private List<String> methods;
            private Token token;

            public Token initToken() {
                return new Token();
            }

            public void setMethods(List<String> methods) {
                this.methods = methods;
            }

            public void setToken(Token token) {
                this.token = token;
            }

            public static class Token {
                /**
                 * A primitive long, so it is 0 unless setDuration_seconds is called.
                 */
                private long duration_seconds;

                public void setDuration_seconds(long duration_seconds) {
                    this.duration_seconds = duration_seconds;
                }
            }
        }
    }
}
