/*
 * Immutable, serializable pair of a field key and its localized caption, as BalanceModel.standard
 * builds for each model field.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field of a scenario model with its caption.
 */
public class Field implements Serializable {
    private final String field;
    private final LocaleString content;

    public Field(String field, LocaleString content) {
        this.field = field;
        this.content = content;
    }

    public String getField() {
        return field;
    }

    public LocaleString getContent() {
        return content;
    }
}
