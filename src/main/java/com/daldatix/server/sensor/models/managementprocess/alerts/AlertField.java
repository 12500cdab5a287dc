/*
 * Lists each queryable alert field with a display label, a database column name and a column type.
 * fromDbName finds an entry by exact, case-sensitive column name. resolve uses that lookup to give
 * a field of unknown type the type of its matching column.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.daldatix.dal.query.DbFieldType;
import com.daldatix.dal.query.Field;
import com.daldatix.dal.query.SimpleField;

import static com.daldatix.dal.query.DbFieldType.DATE_NO_TIMEZONE;
import static com.daldatix.dal.query.DbFieldType.NUMBER;
import static com.daldatix.dal.query.DbFieldType.TEXT;
import static com.daldatix.dal.query.DbFieldType.UUID;

public enum AlertField {
    /**
     * Lookups go by column name, not constant name: column "id" belongs to Uid, while Id uses
     * "alert_id".
     */
    Id("ID", "alert_id", NUMBER), Uid("Alert UID", "id", UUID),
    ConfigurationSet("Configuration Set", "configuration_set_id", NUMBER), Headline("Headline", "headline", TEXT),
    SubHeadline("Sub Headline", "subheadline", TEXT), Severity("Severity", "severity", NUMBER), Type("Type", "type", TEXT),
    FullDescription("Full Description", "description", TEXT), CreationDate("Created", "created_at", DATE_NO_TIMEZONE),
    LastModifiedDate("Last Modified", "updated_at", DATE_NO_TIMEZONE),
    AutomationPolicyItemUniqueName("Signature ID", "rule_unique_id", TEXT), AssociatedModel("Associated Object", "device_id", UUID),
    DomainName("Domain Name", "domain", TEXT), IsAcked("Acknowledged", "acked", DbFieldType.BOOLEAN), IsResolved("Resolved", "resolved", DbFieldType.BOOLEAN),
    LastRevalidatedDate("Last Revalidated Date", "revalidated_at", DATE_NO_TIMEZONE), LabelID("label_id", "label_id", NUMBER);

    public final String friendlyName;
    public final String dbName;
    public final DbFieldType dbFieldType;

    AlertField(String friendlyName, String dbName, DbFieldType dbFieldType) {
        this.friendlyName = friendlyName;
        this.dbName = dbName;
        this.dbFieldType = dbFieldType;
    }

    public String getDbName() {
        return this.dbName;
    }

    /**
     * Scans all constants. The column names are all distinct, so at most one matches, and null
     * comes back when none does.
     */
    public static AlertField fromDbName(String dbName) {
        for (AlertField alertField : values()) {
            if (alertField.getDbName().equals(dbName)) {
                return alertField;
            }
        }
        return null;
    }

    public DbFieldType getAlertFieldType() {
        return this.dbFieldType;
    }

    public static <T> Field<T> resolve(Field<T> field) {
        final AlertField alertField = AlertField.fromDbName(field.getName());
        if (alertField != null) {
            // Keeps the field's name and takes the column's type, so a field named "severity"
            // becomes a NUMBER field. Unmatched names throw IllegalArgumentException.
            return new SimpleField<T>(field.getName(), alertField.dbFieldType);
        }

        throw new IllegalArgumentException("No such alert field: " + field.getName());
    }

}
