/*
 * Holds one agreement's type code, title and text under snake_case property names. It is
 * Serializable, with serialVersionUID pinned to 1 so the stream form does not depend on a computed
 * class hash.
 */
package com.evsatro.model;

import java.io.Serializable;

/**
 * An agreement shown before login.
 */
public class Agreement implements Serializable {
    private static final long serialVersionUID = 1L;

    // "1" disclaimer, "2" user agreement, "4" privacy policy
    private String agreement_type;
    private String title;
    private String content;

    public String getAgreement_type() {
        return agreement_type;
    }

    public void setAgreement_type(String agreement_type) {
        this.agreement_type = agreement_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
